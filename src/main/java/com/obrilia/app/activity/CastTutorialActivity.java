package com.obrilia.app.activity;

import com.obrilia.app.R;
import com.pelbelia.common.activity.AbsActivity;

/**
 * 投屏使用教程：静态说明页，无 extras。
 */
public class CastTutorialActivity extends AbsActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cast_tutorial;
    }

    @Override
    protected void main() {
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
    }
}
