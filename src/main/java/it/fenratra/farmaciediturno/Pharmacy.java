/*
 * Plain data holder for one on-duty pharmacy. The five-argument constructor fills it all at once,
 * or the setters fill it field by field, and the getters read it back. It does no checks, so any
 * field may be null.
 */
package it.fenratra.farmaciediturno;

/**
 * One pharmacy on duty: its city, name, address, phone and seven hours lines.
 */
public class Pharmacy {

    private String city;
    private String name;
    private String position;
    private String phone;
    /**
     * Stored and returned as the very array passed in, with no copy or length check. Changes made
     * through either side therefore show in the other.
     */
    private String[] hours;

    public Pharmacy() {
    }

    public Pharmacy(String city, String name, String position, String phone, String[] hours) {
        this.city = city;
        this.name = name;
        this.position = position;
        this.phone = phone;
        this.hours = hours;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String[] getHours() {
        return hours;
    }

    public void setHours(String[] hours) {
        this.hours = hours;
    }
}
