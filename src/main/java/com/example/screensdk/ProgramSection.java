/*
 * Holds one schedule section: an id, plan start and end, a plan type and a map of periods from
 * start to end, all stored as strings. ProgramManager parses planend and each period key and value
 * as seconds, and for the "daily" type it treats periods as offsets from today's midnight.
 */
package com.example.screensdk;

import java.util.HashMap;
import java.util.Map;

public class ProgramSection {
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlanstart() {
        return planstart;
    }

    public void setPlanstart(String planstart) {
        this.planstart = planstart;
    }

    public String getPlanend() {
        return planend;
    }

    public void setPlanend(String planend) {
        this.planend = planend;
    }

    public String getPlantype() {
        return plantype;
    }

    public void setPlantype(String plantype) { this.plantype = plantype; }

    /**
     * Returns the live map, so callers fill it in place. Keys are start times, so a second period
     * with the same start replaces the first, and iteration follows HashMap order.
     */
    public Map<String, String> getPeriods() { return  periods; }

    private String id = "";
    private String planstart = "";
    private String planend = "";
    private String plantype = "";
    /**
     * Maps each period's start time to its end time, both as numeric text.
     */
    private Map<String, String> periods = new HashMap<String, String>();

    public static enum ProgramSectionPlanType {
        PROGRAM_SECTION_PLAN_DAILY,
        PROGRAM_SECTION_PLAN_PERIODS,
    };

    public static final String TAG_SECTION_GROUP            = "sections";

    public static final String TAG_SECTION_ID               = "id";
    public static final String TAG_SECTION_PLANSTART        = "planstart";
    public static final String TAG_SECTION_PLANEND          = "planend";
    public static final String TAG_SECTION_TYPE             = "plantype";
    public static final String TAG_SECTION_PERIODS          = "periods";

    public static final String TAG_SECTION_STARTTIME        = "starttime";
    public static final String TAG_SECTION_ENDTIME          = "endtime";

    public static final String TAG_SECTION_TOPICS           = "topics";

    public static final String TAG_SECTION_TYPE_DAILY       = "daily";
    public static final String TAG_SECTION_TYPE_SELFDEFINE  = "selfdefine";
}
