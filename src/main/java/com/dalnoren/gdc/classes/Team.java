package com.dalnoren.gdc.classes;

/**
 * Team record with a tag, full name and short name; the empty constructor leaves all three null.
 */
public class Team {
    public String teamTag;
    public String teamName;
    public String shortName;

    public Team() {

    }

    public Team(String team_tag, String team_name, String short_name) {
        teamTag = team_tag;

        teamName = team_name;

        shortName = short_name;
    }
}
