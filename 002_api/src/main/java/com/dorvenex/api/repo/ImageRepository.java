/*
 * Repository whose entity is UploadedFile with Integer ids, offering only inherited CRUD.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.UploadedFile;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ImageRepository extends JpaRepository <UploadedFile, Integer> {
}
