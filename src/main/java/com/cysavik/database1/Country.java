package com.cysavik.database1;

/**
 * Entity mapped to table "COUNTRY": one dialling country of the sign-in country picker.
 * code is the ISO 3166 region ("RU"), phone_code the dialling code (7).
 */
public class Country {

    private Long id;
    private String code;
    private String name;
    private String localName;
    private int phone_code;

    public Country() {
    }

    public Country(Long id) {
        this.id = id;
    }

    public Country(Long id, String code, String name, String localName, int phone_code) {
        this.id = id;
        this.code = code;
        this.name = name;
        this.localName = localName;
        this.phone_code = phone_code;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public int getPhone_code() {
        return phone_code;
    }

    public void setPhone_code(int phone_code) {
        this.phone_code = phone_code;
    }
}
