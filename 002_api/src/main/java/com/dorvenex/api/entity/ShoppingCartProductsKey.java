/*
 * Composite primary key for a cart line that pairs a cart id with a product id. Lombok equality
 * over both fields lets JPA match keys by value, and Serializable is required for embedded ids.
 */
package com.dorvenex.api.entity;

import jakarta.persistence.Embeddable;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.io.Serializable;

@EqualsAndHashCode
@ToString
@Embeddable
public class ShoppingCartProductsKey implements Serializable {

  private Integer cartKeyId;

  private Long productKeyId;

  public Integer getCartKeyId() {
    return cartKeyId;
  }

  public Long getProductKeyId() {
    return productKeyId;
  }

  public void setCartKeyId(Integer cartKeyId) {
    this.cartKeyId = cartKeyId;
  }

  public void setProductKeyId(Long productKeyId) {
    this.productKeyId = productKeyId;
  }

}
