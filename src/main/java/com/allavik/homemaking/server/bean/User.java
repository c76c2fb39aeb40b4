/*
 * Mutable holder for the user's profile, token and device fields, with a getter and setter for
 * most of them. copy() makes a field-by-field duplicate, so setters called on the copy leave the
 * original unchanged. The String fields are shared between the two objects, which is harmless
 * because strings are immutable.
 */
package com.allavik.homemaking.server.bean;

/**
 * The signed-in user as the login and register replies carry it. localPortrait is the path of a
 * portrait picked on this device; it is kept only locally and never sent.
 */
public class User {
    /**
     * A primitive long, so a User whose id was never set reads 0.
     */
    private long id;
    private String guid;
    private String username;
    private String password;
    private String portraitUrl;
    private String realName;
    private String mobilePhone;
    private String email;
    private String token;
    /**
     * age is a primitive int, so an absent value reads as 0 rather than null.
     */
    private int age;
    private String gender;
    private String birthday;
    private String userAgent;
    private String deviceToken;

    /**
     * Marked transient, so serializers that honour the keyword, such as Java serialization, skip
     * it, and only the in-memory object holds the value.
     */
    public transient String localPortrait;

    /**
     * Copies all fifteen fields into a new User, including the transient localPortrait. A field
     * added to the class must also be added here, or copies will silently drop it.
     */
    public User copy() {
        User user = new User();
        user.id = id;
        user.guid = guid;
        user.username = username;
        user.password = password;
        user.portraitUrl = portraitUrl;
        user.realName = realName;
        user.mobilePhone = mobilePhone;
        user.email = email;
        user.token = token;
        user.age = age;
        user.gender = gender;
        user.birthday = birthday;
        user.userAgent = userAgent;
        user.deviceToken = deviceToken;
        user.localPortrait = localPortrait;
        return user;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * deviceToken has a setter but no getter here; copy() still carries it over.
     */
    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
