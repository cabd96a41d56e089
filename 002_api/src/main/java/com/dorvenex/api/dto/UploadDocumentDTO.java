/*
 * Carries a document's name, type, number and URL as plain strings, with Lombok accessors and
 * constructors.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class UploadDocumentDTO {
	private String documentName;
	private String documentType;
	private String documentNumber;
	private String url;
}
