/*
 * Maps the /api/organization-product-configs base path as a REST controller but declares no
 * handler methods.
 */
package com.dorvenex.api.controller;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/organization-product-configs")
public class VwOrganizationProductConfigController {

}
