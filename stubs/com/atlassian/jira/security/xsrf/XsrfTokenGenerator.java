/*
 * Stand-in for the host (Jira): only what the plug-in calls. Not the real API.
 */
package com.atlassian.jira.security.xsrf;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/** The stand-in host hands out one token for all requests. */
public class XsrfTokenGenerator {

    private final String token = UUID.randomUUID().toString();

    public String generateToken(HttpServletRequest request) {
        return token;
    }
}
