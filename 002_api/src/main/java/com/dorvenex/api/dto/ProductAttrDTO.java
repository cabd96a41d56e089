package com.dorvenex.api.dto;

/** An attribute of a product in a ProductDTO; no built caller fills one yet. */
public class ProductAttrDTO {
}
