/*
 * Holds a staff introduction and its certificate list, where each nested StaffCertificate carries
 * only a title. All fields are getter-only, so nothing here fills or changes them.
 */
package com.allavik.homemaking.server.bean;

import java.util.List;

/**
 * A staff member's introduction text and certificates.
 */
public class StaffIntro {
    private String intro;
    private List<StaffCertificate> certificateList;

    public String getIntro() {
        return intro;
    }

    public List<StaffCertificate> getCertificateList() {
        return certificateList;
    }

    public static class StaffCertificate {
        private String title;

        public String getTitle() {
            return title;
        }
    }
}
