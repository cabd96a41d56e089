/*
 * Declares the master product image type, which has no fields or methods.
 */
package com.dorvenex.api.entity;

public class MasterProductImage {

}
