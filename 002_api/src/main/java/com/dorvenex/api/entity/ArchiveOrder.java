/*
 * JPA entity mapped to the archive_orders table, with Lombok generating accessors, equals/hashCode
 * and both constructors. Users, stores, carts, session history and coupons are many-to-one links
 * joined on their key columns. The status column holds a raw short, and the nested enum gives
 * names to those codes and converts them to and from JSON numbers.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.math.BigDecimal;
import java.util.Date;

@Entity
@Table(name = "archive_orders")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ArchiveOrder {

    /**
     * No generator is declared, so the key must be assigned before the entity is persisted.
     */
    @Id
    @Column(name = "orderKeyId")
    private Long orderKeyId;

    @ManyToOne
    @JoinColumn(name = "userKeyId")
    private User user;

    @ManyToOne
    @JoinColumn(name = "storeKeyId")
    private OrganizationStore store;

    @Column(name = "orderNo")
    private String orderNo;

    @Column(name = "orderDate")
    private Date orderDate;

    @Column(name = "orderCompletedOn")
    private Date orderCompletedOn;

    @ManyToOne
    @JoinColumn(name = "cartKeyId")
    private ShoppingCart shoppingCart;

    @ManyToOne
    @JoinColumn(name = "sessionID")
    private SessionHistory sessionHistory;

    /**
     * Being a primitive, status is 0 after the no-arg constructor, which fromValue reads as
     * Closed.
     */
    @Column(name = "status")
    private short status;

    @ManyToOne
    @JoinColumn(name = "couponKeyId")
    private OrganizationStoreCoupons coupons;

    @Column(name = "couponAmount")
    private BigDecimal couponAmount;

    @Column(name = "createdOn")
    private Date createdOn;

    @Column(name = "createdBy")
    private Integer createdBy;

    @Column(name = "modifiedOn")
    private Date modifiedOn;

    @Column(name = "modifiedBy")
    private Integer modifiedBy;

    @Column(name = "deletedOn")
    private Date deletedOn;

    @Column(name = "deletedBy")
    private Integer deletedBy;

    @Column(name = "orderSessionKeyId")
    private Long orderSessionKeyId;

    /**
     * Codes are explicit and non-sequential, so the stored number is value, never ordinal().
     */
    public enum ArchiveOrderStatus {
        Processing (1),
        Shipped (20),
        Delivered (30),
        Cancelled (-1),
        Closed (0);
        private final short value;

        /**
         * Takes int so constants like -1 need no cast, then narrows to short.
         */
        ArchiveOrderStatus(int value) {
            this.value = (short) value;
        }

        /**
         * Serializes as the bare number, e.g. Shipped becomes 20.
         */
        @JsonValue
        public short getValue() {
            return value;
        }

        @JsonCreator
        public static ArchiveOrderStatus fromValue(short value) {
            // Linear scan over the constants: 20 returns Shipped, while an unlisted code such as 5
            // falls through to the exception.
            for (ArchiveOrderStatus status : ArchiveOrderStatus.values()) {
                if (status.value == value) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Invalid Status value: " + value);
        }
    }
}
