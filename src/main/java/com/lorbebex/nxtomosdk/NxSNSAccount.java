/*
 * Holds one linked account's ID and type strings, each empty at first.
 */
package com.lorbebex.nxtomosdk;

public class NxSNSAccount {
    public String myId = "";
    public String myAccountId = "";
    public String myType = "";
    public String myUserId = "";
}
