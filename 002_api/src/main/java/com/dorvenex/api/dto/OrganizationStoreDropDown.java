/*
 * Holds one store's key, unique and display names, state and city, with Lombok generating
 * accessors, equality and both constructors.
 */
package com.dorvenex.api.dto;

import jakarta.persistence.Embeddable;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * As a JPA embeddable, these fields map into columns of whichever entity embeds it rather than a
 * table of their own.
 */
@Embeddable
@Data
@AllArgsConstructor
@NoArgsConstructor
public class OrganizationStoreDropDown {

    private Integer storeKeyId;

    private String storeUniqueName;

    private String storeDisplayName;

    private String state;

    private String city;

}
