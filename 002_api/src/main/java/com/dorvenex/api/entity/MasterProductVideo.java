/*
 * Declares the master product video type, which has no fields or methods.
 */
package com.dorvenex.api.entity;

public class MasterProductVideo {

}
