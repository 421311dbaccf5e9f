/*
 * Plain holder for a team's tag, name and short name. The no-argument constructor leaves all three
 * null.
 */
package com.dalnoren.gdc.classes;

public class Team {
    public String teamTag;
    public String teamName;
    public String shortName;

    public Team() {

    }

    public Team(String teamTag, String teamName, String shortName) {
        this.teamTag = teamTag;

        this.teamName = teamName;

        this.shortName = shortName;
    }
}
