/*
 * Maps one row of the stock_order_items table: a single line of a stock order, with its quantity,
 * unit price and subtotal. Each row links by many-to-one to its StockOrder, to a ProductAttribute
 * and to a Products row. Lombok generates the accessors plus an all-arguments and a no-arguments
 * constructor.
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
@Table(name = "stock_order_items")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class StockOrderItem {

	/**
	 * A primitive long whose value is generated by the database's identity column on insert.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long orderItemId;

	@ManyToOne
	@JoinColumn(name = "order_id", nullable = false)
	private StockOrder stockOrder; // FK

	/**
	 * Joins on the sku column, not on ProductAttribute's primary key.
	 */
	@ManyToOne
	@JoinColumn(name = "sku", referencedColumnName = "sku")
	private ProductAttribute productAttribute; // FK

	@ManyToOne
	@JoinColumn(name = "product_id")
	private Products product; // FK

	@Column(name = "quantity_ordered", nullable = false)
	private int quantityOrdered;

	@Column(name = "unit_price", nullable = false)
	private BigDecimal unitPrice;

	/**
	 * Stored as its own non-null column; nothing here derives it from quantityOrdered and
	 * unitPrice, so callers must set it.
	 */
	@Column(name = "subtotal", nullable = false)
	private BigDecimal subtotal;

	/**
	 * These six audit columns are nullable, with user ids kept as plain Integer values, not entity
	 * links.
	 */
	@Column(name = "created_on")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date createdOn;

	@Column(name = "created_by")
	private Integer createdBy;

	@Column(name = "modified_on")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date modifiedOn;

	@Column(name = "modified_by")
	private Integer modifiedBy;

	@Column(name = "deleted_on")
	@Temporal(value = TemporalType.TIMESTAMP)
	private Date deletedOn;

	@Column(name = "deleted_by")
	private Integer deletedBy;

}
