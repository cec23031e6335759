package app.calllog;

/**
 * One answer rule: a row of the number table (see NumberDao). The numbers 000000001..000000003
 * are the rules for all numbers, contacts and non-contacts.
 */
public class BlockRule {
    public String number = "";
    public String name = "";
    public int answer;
    public int recall;
    public int endCall;
    /** Seconds to wait before the rule acts. */
    public int delayInCall;
    public int mute;
    public int speaker;
    public int location;
    public int imageAnswer;
    public int imageMute;
    public int imageSpeaker;
    /** Package of the app to start on ringing, "" for none. */
    public String appStart = "";
    /** Not stored; Edit_blist resets it on each save. */
    public int status;
}
