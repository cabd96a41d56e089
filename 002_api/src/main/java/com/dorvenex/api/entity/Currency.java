/*
 * Maps the currency table to a JPA entity holding a name and a symbol for each row, while Lombok
 * generates its accessors, equals, hashCode, toString and both constructors.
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
@Data
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "currency")
public class Currency
{
    /**
     * The database fills this key through an identity column on insert, so a new instance keeps
     * the primitive default 0 until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "currencyKeyId")
    private int   currencyKeyId;
    @Column(name = "currencyName")
    private String currencyName;
    @Column(name = "currencySymbol")
    private String currencySymbol;

}
