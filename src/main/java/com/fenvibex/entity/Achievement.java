/*
 * Plain holder for a Name string and an integer Rank.
 */
package com.fenvibex.entity;

public class Achievement {

	public String Name;

	public int Rank;

}
