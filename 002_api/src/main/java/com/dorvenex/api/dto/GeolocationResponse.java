package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One place of Nominatim's /search answer (format=json): its latitude and longitude.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class GeolocationResponse {

	/**
	 * Nominatim sends coordinates as JSON strings, so parse them before arithmetic.
	 */
	private String lat;

	private String lon;
}
