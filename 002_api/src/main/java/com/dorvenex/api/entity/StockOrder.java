/*
 * JPA entity for an order tied to a store and an organization, holding its number, order and
 * expected delivery dates, a status code, delivery location, total amount and payment mode, plus
 * created, modified and deleted audit columns. Lombok generates accessors, equals, hashCode,
 * toString and both constructors over all fields.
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

@Entity
@Table(name = "stock_orders")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StockOrder {
    
    /**
     * A primitive long reads 0, not null, before the database assigns the identity value on
     * insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long orderId;
    
    @ManyToOne
    @JoinColumn(name = "store_id")
    private OrganizationStore store;
    
    @ManyToOne
    @JoinColumn(name = "organization_id")
    private Organization organization;
    
    @Column(name = "order_number")
    private String orderNo;
    
    @Column(name = "order_date")
    @Temporal(TemporalType.TIMESTAMP)
    private Date orderDate;

    /**
     * DATE keeps only the calendar day, while the TIMESTAMP fields keep the time of day too.
     */
    @Column(name = "expected_delivery_date")
    @Temporal(TemporalType.DATE)
    private Date expectedDeliveryDate;
    
    /**
     * Primitive short defaults to 0 when not set; the code values are not defined in this class.
     */
    @Column
    private short status;
    
    @Column(name = "delivery_location", length = 255)
    private String deliveryLocation;
    
    @Column(name = "total_amount")
    private BigDecimal totalAmount;

    private String paymentMode;
    
    @Column(name = "created_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdOn;
    
    /**
     * Integer wrappers let the audit ids stay null when not set.
     */
    @Column(name = "created_by")
    private Integer createdBy;
    
    @Column(name = "modified_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date modifiedOn;
    
    @Column(name = "modified_by")
    private Integer modifiedBy;
    
    @Column(name = "deleted_on")
    @Temporal(TemporalType.TIMESTAMP)
    private Date deletedOn;
    
    @Column(name = "deleted_by")
    private Integer deletedBy;
}
