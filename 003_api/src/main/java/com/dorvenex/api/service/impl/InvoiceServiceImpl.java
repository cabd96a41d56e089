/*
 * Renders an order's invoice to a PDF file once, records its public URL, and later looks stored
 * invoice URLs up. generateInvoicePDF loads the order and derives the invoice number from the
 * order number. If an invoice with that number already exists, it returns the saved URL. Otherwise
 * it totals the order lines' taxable amounts and CGST/SGST, applies the order's coupon amount when
 * a coupon is linked, renders invoice-template to HTML, writes a PDF with ITextRenderer into
 * invoiceDirectory, and saves an Invoice row. getInvoiceUrl only reads those rows, by invoice id
 * or by order key.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.entity.Invoice;
import com.dorvenex.api.entity.Order;
import com.dorvenex.api.entity.OrderProducts;
import com.dorvenex.api.entity.OrganizationStoreCoupons;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.repo.InvoiceRepository;
import com.dorvenex.api.repo.OrderProductsRepository;
import com.dorvenex.api.repo.OrderRepository;
import com.dorvenex.api.service.InvoiceService;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.thymeleaf.context.Context;
import org.thymeleaf.spring6.SpringTemplateEngine;
import org.xhtmlrenderer.pdf.ITextRenderer;

@Service
public class InvoiceServiceImpl implements InvoiceService {

	/**
	 * Prefix joined directly to the PDF file name to form the stored invoice URL, so it must end
	 * with a slash.
	 */
	private final String imageUrlBase = "https://api.shop.example/images/invoice/";
	/**
	 * Directory the PDF is written to. It must already exist, because FileOutputStream creates no
	 * directories, and it must end with a slash, because the file name is appended directly.
	 */
	private final String invoiceDirectory = "/var/www/api.shop.example/images/invoice/";

	@Autowired
	private OrderRepository orderRepository;

	/**
	 * Assigned through the constructor; the other collaborators are field-injected.
	 */
	@Autowired
	private final SpringTemplateEngine templateEngine;

	@Autowired
	private InvoiceRepository invoiceRepository;

	@Autowired
	private OrderProductsRepository orderProductsRepository;

	public InvoiceServiceImpl(SpringTemplateEngine templateEngine) {
		this.templateEngine = templateEngine;
	}

	@Override
	public String generateInvoicePDF(Integer orderKeyId) throws Exception {
		// A missing order throws ResourceNotFoundException before anything is written, and a null
		// orderKeyId fails on unboxing.
		Order order = orderRepository.findById(orderKeyId.longValue()).orElseThrow(
				() -> new ResourceNotFoundException("Order not found with id: " + orderKeyId.intValue()));

		Context context = new Context();
		context.setVariable("orderNumber", order.getOrderNo());

		// For example, order number 1045 gives INV-1045. This number is also the duplicate-check
		// key and, with slashes replaced, the PDF file name.
		String invoiceNumber = "INV-" + order.getOrderNo();
		context.setVariable("invoiceNumber", invoiceNumber);
		// Convert UTC to IST
		ZoneId istZoneId = ZoneId.of("Asia/Kolkata");
		// The order date is taken as an instant and shown in Asia/Kolkata time, so 10:00 UTC is
		// printed as 15:30.
		ZonedDateTime utcDateTime = order.getOrderDate().toInstant().atZone(ZoneId.of("UTC"));
		ZonedDateTime istDateTime = utcDateTime.withZoneSameInstant(istZoneId);

		// Format the ZonedDateTime to a specific string format
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		String formattedOrderDate = istDateTime.format(formatter);

		// Set the formatted date in the context
		context.setVariable("orderDate", formattedOrderDate);
		
		// This check runs before any totals or file work, so a repeat call returns the stored URL
		// without rewriting the PDF.
		Invoice existingInvoice = invoiceRepository.findByInvoiceNumber(invoiceNumber);
		
		// Check if an invoice already exists for the given invoiceNumber
		if (existingInvoice != null) {
	        return existingInvoice.getInvoiceUrl();
		}

		// Assumes the order has a store; its fields go to the template unchanged.
		context.setVariable("storeName", order.getStore().getStoreDisplayName());
		context.setVariable("storeLocation", order.getStore().getAddress());
		context.setVariable("storeCity", order.getStore().getCity());
		context.setVariable("storeState", order.getStore().getState());
		context.setVariable("storeCountry", order.getStore().getCountry());

		// Initialize variables
		BigDecimal totalAmountWithoutTax = BigDecimal.ZERO;
		BigDecimal totalCGST = BigDecimal.ZERO;
		BigDecimal totalSGST = BigDecimal.ZERO;

		// Filter only products (non-null products)
		List<OrderProducts> orderProducts = orderProductsRepository.findByOrder(order).stream()
				.filter(op -> op.getProducts() != null) // Filter only where products is not null
				.collect(Collectors.toList());

		List<Map<String, Object>> productsForInvoice = new ArrayList<>();

		// Calculate totals for valid products
		for (OrderProducts product : orderProducts) {
			// Lines missing a taxable amount or quantity add nothing to the totals and are left
			// off the invoice. Lines without a product were already filtered out above.
			if (product.getTaxableAmount() != null && product.getQuantity() != null) {
				// The taxable amount is used as the line's pre-tax total as given; quantity is
				// only displayed and is never multiplied in.
				BigDecimal productTotal = product.getTaxableAmount();
				totalAmountWithoutTax = totalAmountWithoutTax.add(productTotal);

				// A null tax amount counts as zero; otherwise it is converted with
				// BigDecimal.valueOf.
				BigDecimal cgstAmount = product.getCgstAmount() != null ? BigDecimal.valueOf(product.getCgstAmount())
						: BigDecimal.ZERO;
				BigDecimal sgstAmount = product.getSgstAmount() != null ? BigDecimal.valueOf(product.getSgstAmount())
						: BigDecimal.ZERO;

				totalCGST = totalCGST.add(cgstAmount);
				totalSGST = totalSGST.add(sgstAmount);

				// For example, taxable 100.00 with CGST 9.00 and SGST 9.00 gives totalTaxAmount
				// 18.00 and productTotal 118.00.
				BigDecimal productTotalWithTax = productTotal.add(cgstAmount).add(sgstAmount);

				Map<String, Object> productDetails = new HashMap<>();
				productDetails.put("productName", product.getProducts().getProductName());
				productDetails.put("price", product.getActualSellingPrice());
				productDetails.put("quantity", product.getQuantity());
				productDetails.put("cgstAmount", cgstAmount);
				productDetails.put("sgstAmount", sgstAmount);
				productDetails.put("totalTaxAmount", cgstAmount.add(sgstAmount));
				productDetails.put("productTotal", productTotalWithTax);

				productsForInvoice.add(productDetails);
			}
		}

		// The net amount is the sum of taxable amounts plus both tax totals; an order with no
		// qualifying lines yields zero.
		BigDecimal netAmount = totalAmountWithoutTax.add(totalCGST).add(totalSGST);
		netAmount = netAmount != null ? netAmount : BigDecimal.ZERO;

		// The coupon only decides whether a discount applies. The discount value comes from the
		// order's couponAmount, and a coupon with no name is shown as No Discount.
		OrganizationStoreCoupons coupon = orderRepository.findCouponByOrderKeyId(orderKeyId.longValue());

		BigDecimal discountAmount = BigDecimal.ZERO; // Default value
		if (coupon != null) {
			discountAmount = order.getCouponAmount() != null ? order.getCouponAmount() : BigDecimal.ZERO;
			System.out.println("Coupon Name: " + coupon.getCouponName());
			System.out.println("Coupon Amount: " + discountAmount);
			context.setVariable("couponName", coupon.getCouponName() != null ? coupon.getCouponName() : "No Discount");
		} else {
			context.setVariable("couponName", "No Discount");
		}

		// For example, a net of 118.00 with a coupon amount of 20.00 gives a finalAmount of 98.00.
		BigDecimal finalAmount = netAmount.subtract(discountAmount != null ? discountAmount : BigDecimal.ZERO);

		// Add values to the context
		context.setVariable("discountAmount", discountAmount.setScale(2, RoundingMode.HALF_UP)); // Format to 2 decimal
																									// places

		context.setVariable("finalAmount", finalAmount.setScale(2, RoundingMode.HALF_UP)); // Format to 2 decimal places

		context.setVariable("discountAmount", discountAmount.setScale(2, RoundingMode.HALF_UP));
		// Sums keep full scale and are rounded HALF_UP to two places only for display, so 9.005 is
		// shown as 9.01.
		context.setVariable("totalAmountWithoutTax", totalAmountWithoutTax.setScale(2, RoundingMode.HALF_UP));
		context.setVariable("totalCGST", totalCGST.setScale(2, RoundingMode.HALF_UP));
		context.setVariable("totalSGST", totalSGST.setScale(2, RoundingMode.HALF_UP));
		context.setVariable("netAmount", netAmount.setScale(2, RoundingMode.HALF_UP));

		context.setVariable("products", productsForInvoice);

		// Generate the PDF
		String htmlContent = templateEngine.process("invoice-template", context);
		// Slashes become dashes so the name stays a single file inside invoiceDirectory; for
		// example, INV-A/12 becomes INV-A-12.pdf.
		String fileName = invoiceNumber.replaceAll("/", "-") + ".pdf";
		String outputFilePath = invoiceDirectory + fileName;
		String invoiceUrl = imageUrlBase + fileName;

		// The PDF is written before the row is saved. If rendering or writing throws, no row
		// exists, so a later call generates the file again.
		try (OutputStream os = new FileOutputStream(outputFilePath)) {
			ITextRenderer renderer = new ITextRenderer();
			renderer.setDocumentFromString(htmlContent);
			// layout must follow setDocumentFromString and come before createPDF.
			renderer.layout();
			renderer.createPDF(os);
		}
		Invoice invoice = new Invoice();
		invoice.setOrder(order);
		invoice.setInvoiceNumber(invoiceNumber);
		invoice.setInvoiceUrl(invoiceUrl);
		// This timestamp uses the server's default zone, not the Asia/Kolkata conversion used for
		// the order date.
		invoice.setCreatedOn(LocalDateTime.now());
		// Once this row is saved, later calls for the same invoice number return early at the
		// lookup above.
		invoiceRepository.save(invoice);

		return invoiceUrl;
	}

	@Override
	public Map<String, String> getInvoiceUrl(Long invoiceId, Integer orderKeyId) {
		Map<String, String> response = new HashMap<>();
		if (invoiceId != null) {
			Optional<Invoice> invoiceOptional = invoiceRepository.findById(invoiceId);
			if (invoiceOptional.isPresent()) {
				response.put("invoiceUrl", invoiceOptional.get().getInvoiceUrl());
				return response;
			} else {
				throw new ResourceNotFoundException("Invoice not found with invoiceId: " + invoiceId);
			}
		} else if (orderKeyId != null) {
			Optional<Invoice> invoiceOptional = invoiceRepository.findByOrder_OrderKeyId(orderKeyId.longValue());
			if (invoiceOptional.isPresent()) {
				response.put("invoiceUrl", invoiceOptional.get().getInvoiceUrl());
				return response;
			} else {
				throw new ResourceNotFoundException("Invoice not found for order with orderKeyId: " + orderKeyId);
			}
		} else {
			throw new IllegalArgumentException("Either invoiceId or orderKeyId must be provided.");
		}

	}
}
