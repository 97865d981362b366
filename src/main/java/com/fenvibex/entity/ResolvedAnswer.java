/*
 * Holds an answer's text with its player's username, its category name and its accepted, denied
 * and compromised counts.
 */
package com.fenvibex.entity;

public class ResolvedAnswer {

    public String answer;
    public String playerUsername;
    public String categoryName;
    public int countAccepted;
    public int countDenied;
    public int countCompromised;

}
