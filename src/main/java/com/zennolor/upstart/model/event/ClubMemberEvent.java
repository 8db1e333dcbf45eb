/*
 * Carries one ClubMember as an event object; UserApi posts it on the default EventBus.
 */
package com.zennolor.upstart.model.event;

import com.zennolor.upstart.model.ClubMember;

public class ClubMemberEvent {
    public final ClubMember clubMember;

    public ClubMemberEvent(ClubMember clubMember) {
        this.clubMember = clubMember;
    }
}
