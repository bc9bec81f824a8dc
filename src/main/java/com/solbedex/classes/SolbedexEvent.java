/*
 * Holds one fence event's fixed settings and its changing active, cooldown and dwell state, which
 * SolbedexFence.update() advances. setActive(false) starts a cooldown by setting cooldown_current
 * to 0, and the fence then counts it up once per update. When the count reaches cooldown_period,
 * the fence calls setActive(true), which resets the count to -1 and reactivates the event.
 */
package com.solbedex.classes;

public class SolbedexEvent {
	protected final long   id;
	protected final String type;
	protected final int    dwell_window;
	protected final int    cooldown_period;

	protected int     cooldown_current;
	protected boolean active;
	protected boolean dwelled;

	public SolbedexEvent(long id, String type, int dwell_window, int cooldown_period, int cooldown_current, boolean active, boolean dwelled) {
		this.id                 = id;
		this.type               = type;
		this.dwell_window       = dwell_window;
		this.cooldown_period    = cooldown_period;
		this.cooldown_current   = cooldown_current;
		this.active             = active;
		this.dwelled            = dwelled;
	}

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public int getDwellWindow() {
		return dwell_window;
	}

	public int getCooldownPeriod() {
		return cooldown_period;
	}

	public int getCooldownCurrent() {
		return cooldown_current;
	}

	public boolean getActive() { return active; }

	/**
	 * Returns true while the event has not dwelled. update() relies on this so that a dwell is
	 * marked only once per stay inside the fence.
	 */
	public boolean getDwelled() {
		return !dwelled;
	}

	public void setCooldownCurrent(int timeWindow) {
		cooldown_current = timeWindow;
	}

	public void setActive(boolean active) {
		if (active) {
			// activate if inactive state
			if (!this.active) {
				cooldown_current = -1;
				this.active = true;
			}
		}
		else {
			// start cooldown if active state
			if (this.active && cooldown_period > 0) {
				cooldown_current = 0;
				this.active = false;
			}
		}
	}

	public void setDwelled(boolean dwell) {
		dwelled = dwell;
	}

	@Override
	public String toString() {
		return "SolbedexEvent{" +
				"id=" + id +
				", type='" + type + '\'' +
				", dwell_window=" + dwell_window +
				", cooldown_period=" + cooldown_period +
				", cooldown_current=" + cooldown_current +
				", active=" + active +
				", dwelled=" + dwelled +
				'}';
	}
}
