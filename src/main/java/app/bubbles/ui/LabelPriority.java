package app.bubbles.ui;

import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The phone types that ContactMatcher accepts for each number slot of a contact, best first. Each
 * pass of its search accepts one rank more, so all four tables have the same length.
 */
public class LabelPriority {
	public static int[] mobileRanks = {Phone.TYPE_MOBILE, Phone.TYPE_WORK_MOBILE, Phone.TYPE_MMS, Phone.TYPE_CAR, Phone.TYPE_PAGER, Phone.TYPE_OTHER};
	public static int[] homeRanks = {Phone.TYPE_HOME, Phone.TYPE_MAIN, Phone.TYPE_CUSTOM, Phone.TYPE_OTHER, Phone.TYPE_FAX_HOME, Phone.TYPE_MOBILE};
	public static int[] workRanks = {Phone.TYPE_WORK, Phone.TYPE_COMPANY_MAIN, Phone.TYPE_WORK_MOBILE, Phone.TYPE_ASSISTANT, Phone.TYPE_WORK_PAGER, Phone.TYPE_FAX_WORK};
	public static int[] otherRanks = {Phone.TYPE_OTHER, Phone.TYPE_CUSTOM, Phone.TYPE_MAIN, Phone.TYPE_CALLBACK, Phone.TYPE_CAR, Phone.TYPE_RADIO};
}
