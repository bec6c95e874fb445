/*
 * Plain holder for one signed-in user's profile: every string starts empty, the subscriber flag
 * starts false, and the linked-account list starts empty, never null.
 */
package com.lorbebex.nxtomosdk;

import java.util.ArrayList;
import java.util.List;

public class LorbebexUserData {
    public String myId = "";
    public String myName = "";
    public String myPhone = "";
    public String myRegion = "";
    public String myInvitationCode = "";
    public String myInvitationCodeClaimedAt = "";
    public boolean myIsSubscriber = false;
    public List<NxSNSAccount> myLst_SNSAccount = new ArrayList<>();
}
