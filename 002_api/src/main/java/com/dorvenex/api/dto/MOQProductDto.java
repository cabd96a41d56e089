package com.dorvenex.api.dto;

/** A product of the minimum-order-quantity list in CombinedInventoryAndMOQResponseDto; no built caller fills one yet. */
public class MOQProductDto {
}
