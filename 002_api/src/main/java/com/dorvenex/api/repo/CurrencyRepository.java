/*
 * Spring Data repository for Currency with Integer ids, offering only inherited CRUD.
 */
package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Currency;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CurrencyRepository extends JpaRepository<Currency, Integer> {
}
