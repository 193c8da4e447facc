/*
 * Stand-in for a TV's AVTransport service (part of the DLNA renderer stand-in, StandInRenderer):
 * it keeps the URI, transport state and position it is told. It plays nothing; advance() stands
 * for time passing on the TV.
 */
package stub.dlna;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;

/**
 * Keeps one instance's URI, metadata, state, position and duration under the object lock, so SOAP
 * calls and advance() always see a consistent set. Loading a URI resets position and duration, so
 * setDuration must come after setAVTransportURI.
 */
public class StandInAVTransport extends AbstractAVTransportService {

    private String uri = "";
    private String metadata = "";
    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    private long position;
    private long duration;

    public synchronized String getUri() { return uri; }
    public synchronized String getMetadata() { return metadata; }
    public synchronized TransportState getState() { return state; }
    public synchronized long getPosition() { return position; }

    /** Length in seconds of the media now loaded, as the TV would read it from the file; 0 unknown. */
    public synchronized void setDuration(long seconds) { duration = seconds; }

    /** Time passes on the TV: a playing item moves on, and stops at its end. */
    public synchronized void advance(long seconds) {
        if (state != TransportState.PLAYING) return;
        position += seconds;
        if (duration > 0 && position >= duration) {
            position = 0;
            state = TransportState.STOPPED;
        }
    }

    @Override
    public synchronized void setAVTransportURI(UnsignedIntegerFourBytes id, String currentURI, String currentURIMetaData) {
        uri = currentURI == null ? "" : currentURI;
        metadata = currentURIMetaData == null ? "" : currentURIMetaData;
        position = 0;
        duration = 0;
        state = uri.isEmpty() ? TransportState.NO_MEDIA_PRESENT : TransportState.STOPPED;
    }

    @Override
    public void setNextAVTransportURI(UnsignedIntegerFourBytes id, String nextURI, String nextURIMetaData) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes id) {
        return new MediaInfo(uri, metadata, new UnsignedIntegerFourBytes(uri.isEmpty() ? 0 : 1),
                ModelUtil.toTimeString(duration), StorageMedium.NETWORK);
    }

    @Override
    public synchronized TransportInfo getTransportInfo(UnsignedIntegerFourBytes id) {
        return new TransportInfo(state);
    }

    @Override
    public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes id) {
        String rel = ModelUtil.toTimeString(position);
        return new PositionInfo(1, ModelUtil.toTimeString(duration), uri, rel, rel);
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes id) {
        return new DeviceCapabilities(new StorageMedium[]{StorageMedium.NETWORK});
    }

    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes id) {
        return new TransportSettings();
    }

    @Override
    public synchronized void stop(UnsignedIntegerFourBytes id) {
        position = 0;
        state = uri.isEmpty() ? TransportState.NO_MEDIA_PRESENT : TransportState.STOPPED;
    }

    @Override
    public synchronized void play(UnsignedIntegerFourBytes id, String speed) throws AVTransportException {
        if (uri.isEmpty()) throw new AVTransportException(ErrorCode.ACTION_FAILED, "no media");
        state = TransportState.PLAYING;
    }

    @Override
    public synchronized void pause(UnsignedIntegerFourBytes id) throws AVTransportException {
        if (uri.isEmpty()) throw new AVTransportException(ErrorCode.ACTION_FAILED, "no media");
        state = TransportState.PAUSED_PLAYBACK;
    }

    @Override
    public void record(UnsignedIntegerFourBytes id) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    /** REL_TIME and ABS_TIME targets are both H+:MM:SS; other units are refused. */
    @Override
    public synchronized void seek(UnsignedIntegerFourBytes id, String unit, String target) throws AVTransportException {
        if (uri.isEmpty() || !("REL_TIME".equals(unit) || "ABS_TIME".equals(unit))) {
            throw new AVTransportException(ErrorCode.ARGUMENT_VALUE_INVALID, "seek " + unit);
        }
        long seconds = ModelUtil.fromTimeString(target);
        if (duration > 0 && seconds > duration) throw new AVTransportException(ErrorCode.ARGUMENT_VALUE_OUT_OF_RANGE);
        position = seconds;
    }

    @Override
    public void next(UnsignedIntegerFourBytes id) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void previous(UnsignedIntegerFourBytes id) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void setPlayMode(UnsignedIntegerFourBytes id, String newPlayMode) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes id, String newRecordQualityMode) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[]{getDefaultInstanceID()};
    }

    @Override
    protected synchronized TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes id) {
        return state == TransportState.PLAYING
                ? new TransportAction[]{TransportAction.Stop, TransportAction.Pause, TransportAction.Seek}
                : new TransportAction[]{TransportAction.Play, TransportAction.Stop, TransportAction.Seek};
    }
}
