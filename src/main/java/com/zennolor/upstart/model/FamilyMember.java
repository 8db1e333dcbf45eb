package com.zennolor.upstart.model;

public class FamilyMember {
    public String memberId;
    public String nickname;
    /**
     * "Owner" or "Friend".
     */
    public String memberType;

    // Screen-only flags of the booking form; transient, so they are neither stored nor sent.
    public transient boolean isChecked;
    public transient boolean isHarnessChecked;
}
