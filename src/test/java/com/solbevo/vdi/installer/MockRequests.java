/*
 * Builds mocked requests for calling InstallerUtils without a server. Each request has its own
 * session, backed by a map, so attributes set on it can be read back, which the session caches in
 * InstallerUtils depend on. withDict fills that session's Dict cache beforehand.
 */
package com.solbevo.vdi.installer;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.solbevo.vdi.installer.ui.utils.Dict;
import com.solbevo.vdi.installer.ui.utils.InstallerUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.Map;

/**
 * A request of a test's own: a User-Agent, context path /portal and a session that keeps its
 * attributes.
 */
final class MockRequests {

    static HttpServletRequest request(String userAgent) {
        // Backs the mocked session, so setAttribute followed by getAttribute returns the stored
        // value, and an unset name gives null.
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
        doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1)))
                .when(session).setAttribute(anyString(), any());
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Every getSession() call returns this one session, so a cache stored on it outlives the
        // call that stored it.
        when(request.getSession()).thenReturn(session);
        // A null agent makes getHeader return null, as a request without the header would.
        when(request.getHeader("User-Agent")).thenReturn(userAgent);
        when(request.getContextPath()).thenReturn("/portal");
        return request;
    }

    /**
     * Puts dict in the request's session cache under name, as getCurrentDict would.
     */
    static HttpServletRequest withDict(HttpServletRequest request, String name, Dict dict) {
        // A new map, so it replaces any Dict cache the session already held.
        Map<String, Dict> cache = new HashMap<>();
        cache.put(name, dict);
        request.getSession().setAttribute(InstallerUtils.PORTAL_DICT_CACHE_ATTR, cache);
        return request;
    }
}
