/*
 * Spring Data JPA repository for UserType rows, found by case-insensitive type name or by numeric
 * type number.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.UserType;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserTypeRepository extends JpaRepository<UserType, Integer> {

    Optional<UserType> findByTypeNameIgnoreCase(String typeName);

    Optional<UserType> findByTypeNo(Short typeNo);
}
