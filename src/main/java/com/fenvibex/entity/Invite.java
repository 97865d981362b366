/*
 * Pairs a player with two Boolean flags, byUsername and byEmail, behind getters and setters.
 */
package com.fenvibex.entity;

public class Invite {

	private Player player;

	/**
	 * These are boxed Booleans, so they stay null until set, and unboxing an unset flag throws a
	 * NullPointerException.
	 */
	private Boolean byUsername;

	private Boolean byEmail;

	public Player getPlayer() {
		return player;
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	public Boolean getByUsername() {
		return byUsername;
	}

	public void setByUsername(Boolean byUsername) {
		this.byUsername = byUsername;
	}

	public Boolean getByEmail() {
		return byEmail;
	}

	public void setByEmail(Boolean byEmail) {
		this.byEmail = byEmail;
	}

	public Invite() {
	}

	public Invite FromXML(String xmlText) {
		return this;
	}

	public void ToXML() {

	}
}
