/*
 * Pairs a domain with its response time; only the domain has a getter, so the time cannot be read
 * back.
 */
package com.application.yongbao.object;

public class UrlInfo {
    private String domain;
    private String responseTime;

    public UrlInfo(String domain, String responseTime) {
        this.domain = domain;
        this.responseTime = responseTime;
    }

    public String getDomain() {
        return domain;
    }
}
