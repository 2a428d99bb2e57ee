/*
 * Plain value holder for one emergency contact: an id, a name, a contact device, a contact TN and
 * an alias. Each field is set once in the constructor and is only read after that. toString gives
 * a readable dump of all five fields.
 */
package org.velvaLin.smartphone.emergency.model;

public class EmergencyItem {
    private String mId;
    private String mName;
    private String mContactDevice;
    private String mContactTn;
    private String mAlias;

    public EmergencyItem(String id, String name, String contactDevice, String contactTn, String alias) {
        this.mId = id;
        this.mName = name;
        this.mContactDevice = contactDevice;
        this.mContactTn = contactTn;
        this.mAlias = alias;
    }

    public String getId() {
        return this.mId;
    }

    public String getName() {
        return this.mName;
    }

    public String getContactDevice() {
        return this.mContactDevice;
    }

    public String getContactTn() {
        return this.mContactTn;
    }

    public String getAlias() {
        return this.mAlias;
    }

    @Override
    public String toString() {
        // Any null field is printed as "null" by String.format, so this never throws on a missing
        // value.
        return String.format("id: %s, Name: %s, ContactDevice: %s, ContactTN: %s, Alias: %s", this.mId, this.mName, this.mContactDevice, this.mContactTn, this.mAlias);
    }
}
