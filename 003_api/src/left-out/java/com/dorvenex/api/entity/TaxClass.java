/*
 * JPA entity for a tax class row with a database-generated integer id and two required strings,
 * name and type, each at most 255 characters; Lombok supplies accessors and both constructors.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "tax_class")
@AllArgsConstructor
@NoArgsConstructor
@Data
public class TaxClass {
	
	    @Id
	    @GeneratedValue(strategy=GenerationType.IDENTITY)
	    @Column(name = "tax_class_id")
	    private Integer taxClassId;

	    @Column(name = "class_name", nullable = false, length = 255)
	    private String className;

	    @Column(name = "class_type", nullable = false, length = 255)
	    private String classType;

	
	
}
