/*
 * Maps rows of the order_number table to a JPA entity keyed by the string orderNo and holding an
 * int nextOrderNumber.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Data;

@Data
@Entity
@Table(name = "order_number")
public class OrderNumber {

    @Id
    @Column(name = "orderNo")
    private String orderNo;

    @Column(name="nextOrderNumber")
    private int nextOrderNumber;

    public OrderNumber(String orderNo, int nextOrderNumber) {
        this.orderNo = orderNo;
        this.nextOrderNumber = nextOrderNumber;
    }


    /**
     * JPA needs this no-argument constructor to create instances when it loads rows.
     */
    public OrderNumber() {

    }
}
