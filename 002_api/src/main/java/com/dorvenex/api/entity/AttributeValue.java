package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One name and value pair of a product attribute, such as size: XL.
 */
@Embeddable
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AttributeValue {

    /**
     * Embeddable, so it has no id of its own; its columns live in whichever table embeds it.
     */
    @Column(name = "name")
    private String name;

    @Column(name = "value")
    private String value;
}
