/*
 * JPA entity on catalog_product_videos holding a video URL and its thumbnail URL; its id comes
 * from the identity column, and its product is linked through the product_id foreign key held in
 * this row.
 */
package com.dorvenex.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A video file of a product with its thumbnail image.
 */
@Entity
@Table(name = "catalog_product_videos")
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ProductVideo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "video_id")
    private Long videoId;

    @Column(name = "video_url")
    private String videoUrl;

    @Column(name = "thumbnail_url")
    private String thumbnailUrl;

    /**
     * The product is left out of JSON, toString, equals and hashCode, so a video neither prints
     * nor serializes its product, and two videos are equal when id, video URL and thumbnail URL
     * all match.
     */
    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    @ManyToOne
    @JoinColumn(name = "product_id")
    private Products product;
}
