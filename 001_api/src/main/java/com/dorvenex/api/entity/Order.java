/*
 * JPA entity for the "orders" table, linking an order to its user, store, coupon, session, cart
 * and organization through many-to-one joins, plus amounts, dates and audit columns. Status is
 * kept as a raw short, and the nested OrderStatus enum maps those short codes to names and back,
 * both for Java code and for Jackson JSON conversion.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonValue;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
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
@Table(name = "orders")
@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class Order {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "orderKeyId")
    private Long orderKeyId;

    @ManyToOne
    // JoinColumn- foreign key in order having reference to primary key in user userKeyId
    @JoinColumn(name = "user_id", referencedColumnName = "userKeyId")
    private User user;

    @ManyToOne
    @JoinColumn(name = "store_id", referencedColumnName = "store_key_id")
    private OrganizationStore store;

    @Column(name = "order_number")
    private String orderNo;

    @Column(name = "order_date")
    private Date orderDate;

    // Plain short rather than the enum, so callers convert with OrderStatus.fromValue, e.g. a
    // stored 20 gives Shipped.
    @Column(name = "status")
    private short status;

    @Column(name = "total_amount")
    private BigDecimal totalAmount;

    @Column(name = "order_completed_on")
    private Date orderCompletedOn;

    @ManyToOne
    @JoinColumn(name = "coupon_id")
    private OrganizationStoreCoupons coupons;

    @Column(name = "coupon_amount")
    private BigDecimal couponAmount;

    @ManyToOne
    @JoinColumn(name = "session_id", referencedColumnName = "sessionKeyId")
    private SessionHistory sessionHistory;

    @ManyToOne
    @JoinColumn(name = "cart_id", referencedColumnName = "cartKeyId")
    private ShoppingCart shoppingCart;

    @Column(name = "created_on")
    private Date createdOn;

    @Column(name = "created_by")
    private Integer createdBy;

    @Column(name = "modified_on")
    private Date modifiedOn;

    @Column(name = "modified_by")
    private Integer modifiedBy;

    @Column(name = "deleted_on")
    private Date deletedOn;

    @Column(name = "deleted_by")
    private Integer deletedBy;

    @ManyToOne
    @JoinColumn(name = "organizationKeyId")
    private Organization organization;

    // Raw key column kept separately from the sessionHistory join on session_id.
    @Column(name = "order_session_id")
    private Long orderSessionKeyId;

    // Codes are not sequential: Cancelled is -1, Closed 0, Processing 1, Shipped 20 and Delivered
    // 30.
    public enum OrderStatus {
        Processing(1),
        Shipped(20),
        Delivered(30),
        Cancelled(-1),
        Closed(0);

        private final short value;

        OrderStatus(int value) {
            // Narrowing cast; every listed code fits within the short range.
            this.value = (short) value;
        }

        /**
         * Jackson writes the status as its number, so Delivered serializes as 30.
         */
        @JsonValue
        public short getValue() {
            return value;
        }

        @JsonCreator
        public static OrderStatus fromValue(short value) {
            // Linear scan over all constants, returning the first whose code matches.
            for (OrderStatus status : values()) {
                if (status.value == value) {
                    return status;
                }
            }
            // Any code without a constant, such as 5, fails here, so JSON input with an unknown
            // status is rejected rather than mapped to null.
            throw new IllegalArgumentException("Invalid Status value: " + value);
        }
    }
}
