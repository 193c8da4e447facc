/*
 * Lets at most one install run hold a token at a time. tryStart returns null while an unfinished
 * token is active; otherwise it issues a token with the next generation number. cancelActive only
 * raises the token's flag, which the run must poll. The slot frees only when finish is called with
 * that token.
 */
package com.obrilia.app.tvinstall;

public final class TvInstallRunGate {
  public static final class Token {
    private final long generation;
    private volatile boolean cancelled;
    private volatile boolean finished;

    private Token(long generation) {
      this.generation = generation;
    }

    public long generation() { return generation; }
    public boolean isCancelled() { return cancelled; }
    public boolean isFinished() { return finished; }
  }

  private Token active;
  private long nextGeneration;

  public synchronized Token tryStart() {
    if (active != null && !active.finished) return null;
    active = new Token(++nextGeneration);
    return active;
  }

  public synchronized boolean cancelActive() {
    if (active == null || active.finished) return false;
    active.cancelled = true;
    return true;
  }

  public synchronized void finish(Token token) {
    if (token == null) return;
    token.finished = true;
    if (active == token) active = null;
  }

  public synchronized boolean isCurrent(Token token) {
    return token != null && active == token && !token.finished;
  }
}
