/*
 * JPA entity for one stock row that links a product to a store. It holds the on-hand and sold
 * quantities, a notification threshold and flag, the last-update time, and a one-to-one product
 * attribute matched by SKU. Lombok generates the accessors, equals/hashCode, toString and both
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
@Table(name="stock _inventory")
@AllArgsConstructor
@NoArgsConstructor
@Data
public class StockInventory {

	/**
	 * The database fills this identity column on insert, so the field stays null until the entity
	 * is persisted.
	 */
	@Id
	@GeneratedValue(strategy=GenerationType.IDENTITY)
	@Column(name ="inventory_id")
	private Long inventoryId;
	
	
	//many Inventory has one Product
	@ManyToOne
	@JoinColumn(name="product_id")
	private Products product;

	//many Inventory has one Store
	@ManyToOne
	@JoinColumn(name="store_id")
	private OrganizationStore store;
	
	@Column(name = "quantity_on_hand")
	private int quantityOnHand; 
	
	@Column(name = "quantity_sold")
	private  int quantitySold;
	
	@Column(name = "notify_stock_qty")
	private int notifyStockQty;
	
	@Column(name = "notify")
	private boolean notify;  //0-no, 1-yes
	
	@Column(name = "last_updated") 
	private Date lastUpdated; 
	
	@Column(name = "is_sku")
	private boolean sku;    //0-no, 1-yes

	
	/**
	 * Joins this table's sku column to the attribute's sku column rather than to the attribute's
	 * primary key.
	 */
	@OneToOne
	@JoinColumn(name = "sku", referencedColumnName = "sku") 
	private ProductAttribute productAttribute;


}
