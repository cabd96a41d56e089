/*
 * Maps each row of order_payments to a JPA entity that records one payment against an Order, with
 * its date, mode, amount and transaction ID.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.Date;

@Data
@Entity
@Table(name = "order_payments")
@AllArgsConstructor
@NoArgsConstructor
public class OrderPayment {

    /**
     * The key stays null until insert, when the database's identity column assigns it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "orderPaymentKeyId")
    private Long orderPaymentKeyId;

    /**
     * Many payments can refer to one Order, and the foreign key is held in this table's orderKeyId
     * column.
     */
    @ManyToOne
    @JoinColumn(name = "orderKeyId")
    private Order order;

    @Column(name = "paymentDate")
    @Temporal(TemporalType.TIMESTAMP)
    private Date paymentDate;

    @Column(name = "paymentMode")
    private String paymentMode;

    /**
     * BigDecimal keeps the amount exact, with none of the rounding that binary floating point
     * brings.
     */
    @Column(name = "paymentAmount")
    private BigDecimal paymentAmount;

    @Column(name = "transactionID")
    private String transactionID;


}
