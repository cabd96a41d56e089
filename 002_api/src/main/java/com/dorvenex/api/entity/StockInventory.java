/*
 * JPA entity for one stock record that ties a product to a store and holds its quantities on hand
 * and sold, a notify threshold with a flag and a user, an update date, and an optional product
 * attribute matched by SKU. Lombok generates getters, setters, equals, hashCode, toString and both
 * constructors.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Entity
@Table(name = "stock _inventory")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StockInventory {
    /**
     * The database assigns the key on insert, so this stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "inventory_id")
    private Long inventoryId;
    
    @ManyToOne
    @JoinColumn(name = "product_id")
    private Products product;
    
    @ManyToOne
    @JoinColumn(name = "store_id")
    private OrganizationStore store;
    
    /**
     * Primitive ints default to 0, so an unset row starts with zero quantities and a zero
     * threshold.
     */
    @Column(name = "quantity_on_hand")
    private int quantityOnHand;
    
    @Column(name = "quantity_sold")
    private int quantitySold;
    
    @Column(name = "notify_stock_qty")
    private int notifyStockQty;
    
    @Column(name = "notify")
    private boolean notify;
    
    @ManyToOne
    @JoinColumn(name = "notify_user")
    private PlatformUser notifyUser;

    @Column(name = "last_updated")
    private Date lastUpdated;

    @Column(name = "is_sku")
    private boolean sku;

    /**
     * Joins this table's sku column to the attribute's sku column instead of its primary key; the
     * boolean sku field above is a separate column.
     */
    @OneToOne
	@JoinColumn(name = "sku",referencedColumnName = "sku")
	private ProductAttribute productAttribute;
}
