package com.dorvenex.api.repo;

import com.dorvenex.api.entity.Invoice;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Generated invoices, looked up by number or by order.
 */
public interface InvoiceRepository extends JpaRepository<Invoice, Long> {

    /**
     * Returns null, not an Optional, when no invoice has this number.
     */
    Invoice findByInvoiceNumber(String invoiceNumber);

    Optional<Invoice> findByOrder_OrderKeyId(Long orderKeyId);
}
