/*
 * Declares how the client IP address is read from a servlet request.
 */
package com.dorvenex.api.service;

import jakarta.servlet.http.HttpServletRequest;

public interface RequestService {
    public String getClientIp(HttpServletRequest request) ;
}
