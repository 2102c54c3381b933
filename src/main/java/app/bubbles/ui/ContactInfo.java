/*
 * Holds a contact's four phone slots plus a first and a primary value, all null until set; the
 * one-argument constructor seeds both values with one string.
 */
package app.bubbles.ui;

/*
Phone numbers and email values of a contact
 */
public class ContactInfo {
    public String mobile = null;
    public String home   = null;
    public String work   = null;
    public String other  = null;

    public String firstValue;
    public String primaryValue;

    public ContactInfo(String primaryValue) {
        this.primaryValue = primaryValue;
        this.firstValue = primaryValue;
    }

    public ContactInfo() {
        firstValue = null;
        primaryValue = null;
    }
}
