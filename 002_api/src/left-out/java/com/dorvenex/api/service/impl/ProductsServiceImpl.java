/*
 * Manages products for a multi-organization store platform: creation and full edits with
 * uniqueness and price checks, paged listing, counts, soft delete, enable/disable, media uploads,
 * spreadsheet import, and barcode output as a PDF inside a ZIP or as a PNG. Most entry points read
 * the signed-in PlatformUser from the Spring Security context and branch on two things: whether
 * that user's organization has the manufacture flag set, and the name of the user's first role
 * (store roles such as Store Manager versus the rest). Products link to stores through
 * OrganizationStoreEntity rows keyed by product id and store id. Both products and those links use
 * the same short status codes: 1 shows as Active, 0 is disabled and -1 is soft-deleted and
 * filtered out of listings. createProduct and updateProduct save the product first so its
 * generated id exists, then save media and store links; convertToDTO turns products back into
 * ProductDTO with a role-specific store list, edit flags and a resolved status.
 */
package com.dorvenex.api.service.impl;

import com.dorvenex.api.config.UserInfoUserDetails;
import com.dorvenex.api.dto.ApiResponsePage;
import com.dorvenex.api.dto.OrganizationStoreEntityDto;
import com.dorvenex.api.dto.ProductAttrDTO;
import com.dorvenex.api.dto.ProductCountsDTO;
import com.dorvenex.api.dto.ProductDTO;
import com.dorvenex.api.entity.AttributeValue;
import com.dorvenex.api.entity.Brand;
import com.dorvenex.api.entity.CategoryManager;
import com.dorvenex.api.entity.Organization;
import com.dorvenex.api.entity.OrganizationStore;
import com.dorvenex.api.entity.OrganizationStoreEntity;
import com.dorvenex.api.entity.OrganizationStoreEntityId;
import com.dorvenex.api.entity.PlatformRole;
import com.dorvenex.api.entity.PlatformUser;
import com.dorvenex.api.entity.ProductAttribute;
import com.dorvenex.api.entity.ProductImage;
import com.dorvenex.api.entity.ProductVideo;
import com.dorvenex.api.entity.Products;
import com.dorvenex.api.entity.StockInventory;
import com.dorvenex.api.entity.TaxClass;
import com.dorvenex.api.entity.Weight;
import com.dorvenex.api.exception.ResourceNotFoundException;
import com.dorvenex.api.helper.BarcodeGeneratorUtil;
import com.dorvenex.api.repo.BrandRepository;
import com.dorvenex.api.repo.CategoryManagerRepository;
import com.dorvenex.api.repo.NotificationReadStatusRepository;
import com.dorvenex.api.repo.NotificationRepository;
import com.dorvenex.api.repo.OrderProductsRepository;
import com.dorvenex.api.repo.OrganizationRepository;
import com.dorvenex.api.repo.OrganizationStoreEntityRepository;
import com.dorvenex.api.repo.OrganizationStoreRepository;
import com.dorvenex.api.repo.OrganizationSubscriptionRepository;
import com.dorvenex.api.repo.PlatformUserRepository;
import com.dorvenex.api.repo.ProductAttributeRepository;
import com.dorvenex.api.repo.ProductImageRepository;
import com.dorvenex.api.repo.ProductVideoRepository;
import com.dorvenex.api.repo.ProductsRepository;
import com.dorvenex.api.repo.StockInventoryRepository;
import com.dorvenex.api.repo.TaxClassRepository;
import com.dorvenex.api.repo.WeightRepo;
import com.dorvenex.api.service.ProductsService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ProductsServiceImpl implements ProductsService {
    private static final Logger logger = LoggerFactory.getLogger(ProductsServiceImpl.class);

    /**
     * Collaborators are injected by Spring into fields, so the class is only usable as a managed
     * bean; none of these fields is assigned anywhere in the class.
     */
    @Autowired
    private StockInventoryRepository stockInventoryRepository;

    @Autowired
    private OrganizationRepository organizationRepository;

   @Autowired
   private OrderProductsRepository orderProductsRepository;

    @Autowired
    private WeightRepo weightRepo;

    @Autowired
    private PlatformUserRepository platformUserRepository;


    @Autowired
    private OrganizationSubscriptionRepository organizationSubscriptionRepository;

    /**
     * Turns a barcode string into an iText Image drawn on a PdfWriter's direct content; all three
     * PDF exports use it, while generateBarcodeImg encodes with ZXing directly instead.
     */
    @Autowired
    private BarcodeGeneratorUtil barcodeUtil;

    @Autowired
    private OrganizationStoreRepository organizationStoreRepository;

    @Autowired
    private ModelMapper modelMapper;

    @Autowired
    private ProductsRepository productsRepository;

    @Autowired
    private ProductImageRepository productImageRepository;

    @Autowired
    private ProductVideoRepository productVideoRepository;

    @Autowired
    private CategoryManagerRepository categoryManagerRepository;

    @Autowired
    private BrandRepository brandRepository;

    @Autowired
    private ProductAttributeRepository productAttributeRepository;

    @Autowired
    private OrganizationStoreEntityRepository organizationStoreEntityRepository;

    @Autowired
    private NotificationReadStatusRepository notificationReadStatusRepository;

    @Autowired
    private NotificationRepository notificationRepository;

    @Autowired
    private TaxClassRepository taxClassRepository;

    /**
     * Local directories that uploads are written into. Each pairs with the URL base of the same
     * purpose below, and the stored URL is made by textually replacing this directory prefix in
     * the written path, so a directory and its base must change together.
     */
    private final String imageDirectory = "/var/www/api.shop.example/images/thumbnail/";
    private final String videoDirectory = "/var/www/api.shop.example/images/video/";
    private final String videoTh = "/var/www/api.shop.example/images/video/tn/";
    /**
     * Public URL prefixes substituted for the matching directory prefixes once a file has been
     * written, so callers and database rows hold URLs rather than filesystem paths.
     */
    private final String imageUrlBase = "https://api.shop.example/images/thumbnail/";
    private final String videoUrlBase = "https://api.shop.example/images/video/";
    private final String videoThBase = "https://api.shop.example/images/video/tn/";

    /**
     * Resolves a selling unit of measure by its Weight name. A null name gives null, meaning no
     * unit, but a non-null name with no matching row throws ResourceNotFoundException, which
     * aborts create, update, or the import loop at the current row.
     */
    private Weight getWeight(String name) {
        return name != null ? weightRepo.findByName(name).orElseThrow(() -> new ResourceNotFoundException("Weight not found")) : null;
    }
    /**
     * Writes one StockInventory row per store for a product, with notification settings reset to
     * zero, false and null. Without an attribute it always builds a fresh row; with one it reuses
     * the first row already stored for that product and store, so at least one such row must exist
     * or get(0) throws IndexOutOfBoundsException.
     */
    private void addStockInventory(List<OrganizationStore> store, Products existingProduct, ProductAttribute productAttribute, Integer quantityOnHand) {
        for (OrganizationStore organizationStore : store) {
            StockInventory stockInventory = new StockInventory();
            if (productAttribute!=null){
                stockInventory = stockInventoryRepository.findByProductAndStore(existingProduct, organizationStore).get(0);
            }

            stockInventory.setProduct(existingProduct);
            stockInventory.setNotifyStockQty(0);
            stockInventory.setNotify(false);
            stockInventory.setStore(organizationStore);
            stockInventory.setNotifyUser(null);
            // The sku flag records whether the row tracks a specific attribute variant (true) or
            // the plain product (false).
            if (productAttribute!=null){
                stockInventory.setSku(true);
            }else{
                stockInventory.setSku(false);
            }

            stockInventory.setLastUpdated(new Date());

            stockInventory.setProductAttribute(productAttribute);
            // A null quantity is stored as 0 so the column never holds null; a quantity of 25 is
            // stored as 25.
            if (quantityOnHand!=null){
                stockInventory.setQuantityOnHand(quantityOnHand);
            }else{
                stockInventory.setQuantityOnHand(0);
            }
            stockInventoryRepository.save(stockInventory);
        }
    }
    /**
     * Validates and then persists a new product, its media rows and one store link per requested
     * store. Code, SKU and barcode must each be unused in the organization, and for an
     * organization with the manufacture flag also unused in its manufacture organization. Price
     * ordering is enforced: purchase <= min selling <= store price <= selling price. Example:
     * purchase 80, min 90, selling 100 and a store at 95 pass; a store at 85 or 105 throws.
     */
    @Override
    public Products createProduct(ProductDTO productDTO) {
        Organization organization = organizationRepository.findById(productDTO.getOrganizationKeyId())
                .orElseThrow(() -> new ResourceNotFoundException("Organization not found"));
        // Both branches run the same three in-organization uniqueness checks and the HSN check;
        // only the manufacture branch adds three more lookups against getManufactureOrg().
        if (!organization.isManufactureAction()) {
            Optional<Products> productCode = productsRepository.findByProductCodeAndOrganization(productDTO.getProductCode(), organization);
            if (productCode.isPresent()) {
                throw new ResourceNotFoundException("This Product Code already exists your Organization.");
            }
            Optional<Products> optionalProducts = productsRepository.findBySkuAndOrganization(productDTO.getSku(), organization);
            if (optionalProducts.isPresent()) {
                throw new ResourceNotFoundException("This Product SKU already exists your Organization.");
            }

            Optional<Products> barCode = productsRepository.findByBarCodeAndOrganization(productDTO.getBarCode(), organization);
            if (barCode.isPresent()) {
                throw new ResourceNotFoundException("This Product barCode already exists your Organization.");
            }
            // matches() needs the whole string to be digits: "3004" passes, "30-04" throws
            // IllegalArgumentException, and a null HSN code skips the check.
            if (productDTO.getHsnCode() != null && !productDTO.getHsnCode().matches("\\d+")) {
                throw new IllegalArgumentException("HSN Code must contain only numbers.");
            }
        } else {
            Optional<Products> productCode = productsRepository.findByProductCodeAndOrganization(productDTO.getProductCode(), organization);
            if (productCode.isPresent()) {
                throw new ResourceNotFoundException("This Product Code already exists your Organization.");
            }
            Optional<Products> optionalProducts = productsRepository.findBySkuAndOrganization(productDTO.getSku(), organization);
            if (optionalProducts.isPresent()) {
                throw new ResourceNotFoundException("This Product SKU already exists your Organization.");
            }
            Optional<Products> barCode = productsRepository.findByBarCodeAndOrganization(productDTO.getBarCode(), organization);
            if (barCode.isPresent()) {
                throw new ResourceNotFoundException("This Product barCode already exists your Organization.");
            }
            if (productDTO.getHsnCode() != null && !productDTO.getHsnCode().matches("\\d+")) {
                throw new IllegalArgumentException("HSN Code must contain only numbers.");
            }
            // These three checks repeat the lookups against the organization's manufacture
            // organization, so a code, SKU or barcode already used there is also refused, with a
            // message naming the manufacture organization.
            Optional<Products> productCode1 = productsRepository.findByProductCodeAndOrganization(productDTO.getProductCode(), organization.getManufactureOrg());
            if (productCode1.isPresent()) {
                throw new ResourceNotFoundException("This Product Code already exists your Manufacture Organization.");
            }
            Optional<Products> optionalProducts1 = productsRepository.findBySkuAndOrganization(productDTO.getSku(), organization.getManufactureOrg());
            if (optionalProducts1.isPresent()) {
                throw new ResourceNotFoundException("This Product SKU already exists your Manufacture Organization.");
            }
            Optional<Products> barCode1 = productsRepository.findByBarCodeAndOrganization(productDTO.getBarCode(), organization.getManufactureOrg());
            if (barCode1.isPresent()) {
                throw new ResourceNotFoundException("This Product barCode already exists your Manufacture Organization.");
            }
        }
        // Store-level price validation
        if (!productDTO.getStores().isEmpty() && productDTO.getMinSellingPrice() != null) {
            // Runs only when stores were supplied and a minimum price exists; getStores() must not
            // be null since isEmpty() is called on it first. With min 90 and selling 100, each
            // store price has to lie in 90..100 inclusive.
            BigDecimal minSellingPrice = productDTO.getMinSellingPrice();
            BigDecimal productSellingPrice = productDTO.getSellingPrice();
            for (OrganizationStoreEntityDto store : productDTO.getStores()) {
                // Check if selling price is lower than min selling price
                if (store.getSellingPrice().compareTo(minSellingPrice) < 0) {
                    throw new ResourceNotFoundException(
                            "The store has a selling price of " + store.getSellingPrice() +
                                    ", which is below the minimum allowed price of " + minSellingPrice + "."
                    );
                }
                // The upper bound is the product's own selling price: a store priced 105 against a
                // product at 100 throws, while exactly 100 passes because only a strictly greater
                // value fails.
                if (store.getSellingPrice().compareTo(productSellingPrice) > 0) {
                    throw new ResourceNotFoundException(
                            "The store has a selling price of " + store.getSellingPrice() +
                                    ", which is below the minimum allowed price of product " + productSellingPrice + "."
                    );
                }
            }
        }
        // Applies to every create, with or without stores; selling and minimum prices must both be
        // non-null because compareTo is called on them directly.
        if (productDTO.getSellingPrice().compareTo(productDTO.getMinSellingPrice()) < 0) {
            throw new ResourceNotFoundException(
                    "The selling price of " + productDTO.getSellingPrice()
                            + " is below the minimum allowed price of " + productDTO.getMinSellingPrice() + ".");
        }

        // Purchase price is optional; when given, both the selling price and the minimum price
        // must be at least it, so purchase 80 with min 75 throws even if selling is 100.
        if (productDTO.getPurchasePrice() != null) {
            if (productDTO.getSellingPrice().compareTo(productDTO.getPurchasePrice()) < 0) {
                throw new ResourceNotFoundException(
                        "The selling price of " + productDTO.getSellingPrice()
                                + " is below the purchase price of " + productDTO.getPurchasePrice() + ".");
            }

            if (productDTO.getMinSellingPrice().compareTo(productDTO.getPurchasePrice()) < 0) {
                throw new ResourceNotFoundException(
                        "The minimum selling price of " + productDTO.getMinSellingPrice()
                                + " is below the purchase price of " + productDTO.getPurchasePrice() + ".");
            }
        }

        // The entity is copied field by field from the DTO rather than mapped, so a new DTO field
        // reaches the database only if a setter call is added here.
        Products product = new Products();
        product.setProductName(productDTO.getProductName());
        product.setProductDescription(productDTO.getProductDescription());
        product.setProductCode(productDTO.getProductCode());
        product.setSku(productDTO.getSku());
        product.setBarCode(productDTO.getBarCode());
        product.setHsnCode(productDTO.getHsnCode());
        product.setSellingPrice(productDTO.getSellingPrice());
        product.setMinSellingPrice(productDTO.getMinSellingPrice());
        product.setPurchasePrice(productDTO.getPurchasePrice());
        product.setSpPerUnit(productDTO.getSpPerUnit());
        product.setWeight(productDTO.getWeight());
        product.setWeightStatus(productDTO.getWeightStatus());
        product.setStockStatus(productDTO.getStockStatus());
        product.setConfigure(productDTO.isConfigure());
        product.setNoUnitInBox(productDTO.getNoUnitInBox());
        // The DTO carries the unit as a name; getWeight turns it into the Weight entity and throws
        // if the name is unknown.
        product.setSellingUOM(getWeight(productDTO.getSellingUOM()));
        product.setSpInclusiveTax(productDTO.isSpInclusiveTax());
        // Product-level quantity is always 1000 on create, whatever the DTO holds; the store links
        // below are given the same 1000.
        product.setQuantity(1000);
        // New products start at status 1, which convertToDTO shows as Active.
        product.setStatus((short) 1);
        product.setOrganization(organization);
        // A given brand id must exist or creation fails; with no id the product has no brand.
        if (productDTO.getBrandId() != null) {
            Brand brand = brandRepository.findById(productDTO.getBrandId())
                    .orElseThrow(() -> new ResourceNotFoundException("Brand not found"));
            product.setBrand(brand);
        }
        // Categories are resolved with findAllById, so ids that do not exist are dropped silently
        // instead of failing.
        if (productDTO.getCategoryId() != null && !productDTO.getCategoryId().isEmpty()) {
            product.setCategories(categoryManagerRepository.findAllById(productDTO.getCategoryId()));
        }
        if (productDTO.getTaxClassId() != null) {
            // Unlike the brand, an unknown tax class id does not fail: the product simply gets no
            // tax class. Math.toIntExact throws ArithmeticException for ids outside the int range.
            TaxClass taxClass = taxClassRepository.findById(Math.toIntExact(productDTO.getTaxClassId())).orElse(null);
            product.setTaxClass(taxClass);
        }
        // The creator is recorded as the signed-in user's key narrowed to int; a key beyond the
        // int range makes toIntExact throw before anything is saved.
        PlatformUser user = getAuthenticatedUser();
        product.setCreatedBy(Math.toIntExact(user.getPUserKeyId()));
        product.setCreatedOn(new Date());
        // The product has to be saved before media and store links, because their foreign keys and
        // the composite store key need the generated product id.
        Products saved = productsRepository.save(product);
        // Image and video entries already sent in the DTO are linked to the saved product and
        // saved one by one; no files are written here, as uploads go through uploadProductFiles or
        // the get*Directory methods.
        productDTO.getProductImages().forEach(img -> {
            img.setProduct(saved);
            productImageRepository.save(img);
        });
        productDTO.getProductVideos().forEach(vid -> {
            vid.setProduct(saved);
            productVideoRepository.save(vid);
        });
        // A store id that does not exist throws here, after the product and its media have already
        // been saved by the calls above.
        for (OrganizationStoreEntityDto storeDto : productDTO.getStores()) {
            OrganizationStore store = organizationStoreRepository.findById(storeDto.getStoreKeyId())
                    .orElseThrow(() -> new ResourceNotFoundException("Store not found"));

            // The link's key combines product id and store key id, so one product can have at most
            // one link per store.
            OrganizationStoreEntityId id = new OrganizationStoreEntityId();
            id.setProductId(saved.getProductId());
            id.setStoreKeyId(store.getStoreKeyId());
            OrganizationStoreEntity entity = new OrganizationStoreEntity();
            entity.setOrganizationStoreEntityId(id);
            entity.setStore(store);
            entity.setProducts(saved);
            entity.setQuantity(1000);
            // A missing store price becomes zero; the validation earlier has already compared
            // every store price, so in practice a null there fails first.
            entity.setSellingPrice(storeDto.getSellingPrice() != null ? storeDto.getSellingPrice(): BigDecimal.ZERO);
            entity.setStatus((short) 1);
            // Links to merchant stores copy the store's merchantId, which the listing
            // specifications and convertToDTO later match against the caller's organization.
            if (store.isMerchantIn()) {
                entity.setMerchantIn(true);
                entity.setMerchantId(store.getMerchantId());
            }
            // The tax rate is split evenly between the CGST and SGST columns: a rate of 18 gives
            // 9.0 and 9.0, and no tax class gives 0.0 and 0.0.
            if (saved.getTaxClass() != null) {
                double halfTax = saved.getTaxClass().getTaxRate() / 2.0;
                entity.setCgst(halfTax);
                entity.setSgst(halfTax);
            } else {
                entity.setCgst(0.0);
                entity.setSgst(0.0);
            }
            OrganizationStoreEntity entity1 = organizationStoreEntityRepository.save(entity);
        }

        return saved;
    }

    /**
     * Writes uploaded images and videos to disk through uploadFile and records a ProductImage or
     * ProductVideo row for each one that produced a URL. Null or empty lists are skipped, and
     * entries that uploadFile ignores (null or empty files) produce no row.
     */
    public void uploadProductFiles(Products product, List<MultipartFile> productImages, List<MultipartFile> productVideos, MultipartFile productThumbnail) throws IOException {
        if (productImages != null && !productImages.isEmpty()) {
            for (MultipartFile image : productImages) {
                String imageUrl = uploadFile(image, imageDirectory, imageUrlBase);
                if (imageUrl != null) {
                    ProductImage productImage = new ProductImage();
                    productImage.setImageUrl(imageUrl);
                    productImage.setProduct(product);
                    productImageRepository.save(productImage);
                }
            }
        }
        if (productVideos != null && !productVideos.isEmpty()) {
            // The thumbnail is uploaded only when there are videos, and only once, so every video
            // in the batch gets the same thumbnail URL, or null when no thumbnail was sent.
            String thumbnailUrl = productThumbnail != null ? uploadFile(productThumbnail, videoTh, videoThBase) : null;
            for (MultipartFile video : productVideos) {
                String videoUrl = uploadFile(video, videoDirectory, videoUrlBase);

                if (videoUrl != null) {
                    ProductVideo productVideo = new ProductVideo();
                    productVideo.setVideoUrl(videoUrl);
                    productVideo.setThumbnailUrl(thumbnailUrl);
                    productVideo.setProduct(product);
                    productVideoRepository.save(productVideo);
                }
            }
        }
    }

    /**
     * Saves one multipart file under uploadDirectory and returns its public URL, or null when the
     * file is null, empty or has no original name. The name is normalized by cleanPath, capped at
     * 55 characters with the extension kept, has spaces turned into underscores and is prefixed
     * with the current epoch milliseconds. Example: "My Photo.png" is stored as
     * "<millis>_My_Photo.png".
     */
    public String uploadFile(MultipartFile file, String uploadDirectory, String urlBase) throws IOException {
        String filePath = null;
        if (file != null && !file.isEmpty()) {
            String fileName = file.getOriginalFilename();
            if (fileName != null && !fileName.isEmpty()) {
                fileName = StringUtils.cleanPath(fileName);
                String fileExtension = "";
                // The extension is taken only when the last dot is neither the first nor the last
                // character: "a.png" gives ".png", while ".env" and "file." give no extension.
                int dotIndex = fileName.lastIndexOf('.');
                if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
                    fileExtension = fileName.substring(dotIndex);
                }
                // Long names are cut so that the base plus the extension is exactly 55 characters:
                // a 60-character name ending in ".jpeg" keeps its first 50 characters and then
                // ".jpeg".
                if (fileName.length() > 55) {
                    fileName = fileName.substring(0, 55 - fileExtension.length()) + fileExtension;
                }
                // The millisecond prefix keeps two uploads of the same name apart unless they land
                // in the same millisecond.
                String uniqueFileName = System.currentTimeMillis() + "_" + fileName.replaceAll(" ", "_");
                File uploadDir = new File(uploadDirectory);
                // mkdirs also creates any missing parent directories; its boolean result is not
                // checked, so a failure shows up only when transferTo throws.
                if (!uploadDir.exists()) {
                    uploadDir.mkdirs();
                }

                filePath = uploadDirectory + uniqueFileName;
                File dest = new File(filePath);
                file.transferTo(dest);
                // The filesystem prefix is swapped for the URL base: the written path
                // "<dir><millis>_a.png" becomes "<urlBase><millis>_a.png".
                filePath = filePath.replace(uploadDirectory, urlBase);
            }
        }
        return filePath;
    }



    /**
     * Returns one page of the products visible to the signed-in user, each converted by
     * convertToDTO. Pages are 1-based for callers: page 1 becomes PageRequest.of(0, size), and the
     * response reports the zero-based page number plus one. sortField must name a Products
     * attribute; any sortOrder other than "asc" (case-insensitive) sorts descending.
     */
    @Override
    public ApiResponsePage<List<ProductDTO>> getProductsByOrganization(int page, int size, String sortField, String sortOrder, String search, Boolean isConfigured) {
        PlatformUser user = getAuthenticatedUser();
        Sort sort = sortOrder.equalsIgnoreCase("asc") ? Sort.by(sortField).ascending() : Sort.by(sortField).descending();
        Pageable pageable = PageRequest.of(page - 1, size, sort);
        Organization organizationKeyId = user.getOrganization();

        Specification<Products> spec = (root, query, criteriaBuilder) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The left join to stores repeats a product once per store link; distinct keeps a
            // product linked to three stores from appearing three times and inflating the totals.
            query.distinct(true);
            // The join is LEFT so that products with no store links can still match through the
            // ownership predicate below.
            Join<Products, OrganizationStoreEntity> storeJoin = root.join("stores", JoinType.LEFT);

            // Visibility depends on the first role only; the user must have at least one role or
            // get(0) throws.
            PlatformRole platformRole = user.getRoles().get(0);
            // Store staff see only products linked to one of their own assigned stores through a
            // link that is not soft-deleted.
            if (platformRole.getRoleName().equalsIgnoreCase("Store Manager") || platformRole.getRoleName().equalsIgnoreCase("Store Operator")) {
                predicates.add(criteriaBuilder.and(
                        criteriaBuilder.in(storeJoin.get("store")).value(user.getOrganizationStore()),
                        criteriaBuilder.notEqual(storeJoin.get("status"), (short) -1)  // Apply -1 condition only on storeJoin
                ));
            } else {
                // merchant
                Predicate merchantIdPredicate = criteriaBuilder.and(
                        criteriaBuilder.equal(storeJoin.get("merchantId"), organizationKeyId),
                        criteriaBuilder.notEqual(storeJoin.get("status"), (short) -1)  // Apply -1 condition only on storeJoin
                );
                // own
                Predicate organizationPredicate = criteriaBuilder.equal(root.get("organization"), organizationKeyId);
                // Everyone else sees products their organization owns, or products linked to a
                // store whose merchantId is their organization through a link that is not
                // soft-deleted; satisfying either one is enough.
                predicates.add(criteriaBuilder.or(merchantIdPredicate, organizationPredicate));
            }

            // Apply -1 condition directly on the Products table (root)
            predicates.add(criteriaBuilder.notEqual(root.get("status"), (short) -1));

            // The search is a substring LIKE on name or code and is not trimmed inside the
            // pattern, so " tea" also matches the leading space.
            if (search != null && !search.trim().isEmpty()) {
                Predicate searchPredicate = criteriaBuilder.or(
                        criteriaBuilder.like(root.get("productName"), "%" + search + "%"),
                        criteriaBuilder.like(root.get("productCode"), "%" + search + "%")
                );
                predicates.add(searchPredicate);
            }

            // A null isConfigured means no filter; true keeps only configurable products and false
            // only simple ones.
            if (isConfigured != null) {
                if (isConfigured) {
                    predicates.add(criteriaBuilder.isTrue(root.get("configure")));
                } else {
                    predicates.add(criteriaBuilder.isFalse(root.get("configure")));
                }
            }

            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };

        // Paging and sorting happen in the database; convertToDTO then runs for each row on the
        // page and makes its own stock lookup and security-context read.
        Page<Products> productsPage = productsRepository.findAll(spec, pageable);
        List<ProductDTO> productDTOs = convertToDTOList(productsPage.getContent());
        return new ApiResponsePage<>(productDTOs, productsPage.getTotalElements(), productsPage.getTotalPages(), productsPage.getNumber() + 1, productsPage.getSize());
    }

    /**
     * Builds an A4 PDF holding a single bordered card (product name, code, barcode image and
     * barcode text) for one product and returns it inside a ZIP as a download. The product must
     * have a non-null barcode, because it is trimmed before rendering.
     */
    @Override
    public ResponseEntity<byte[]> generateBarcodeZip(Long productKeyId) throws Exception {
        Products product = productsRepository.findById(productKeyId)
                .orElseThrow(() -> new RuntimeException("Product not found"));
        // PDF Generation
        ByteArrayOutputStream pdfOutput = new ByteArrayOutputStream();
        // A4 with a 20-point margin on all four sides.
        Document document = new Document(PageSize.A4, 20, 20, 20, 20);
        PdfWriter writer = PdfWriter.getInstance(document, pdfOutput);
        // The document has to be open before content is added, and close() at the end is what
        // finishes writing the PDF into pdfOutput; reading the bytes before close would give an
        // incomplete file.
        document.open();
        // A single-column table at half the page width, aligned left, holds the one card.
        PdfPTable table = new PdfPTable(1); // Single column
        table.setWidthPercentage(50);
        table.setSpacingBefore(20f);
        table.setHorizontalAlignment(Element.ALIGN_LEFT);
        String barcodeText = product.getBarCode().trim();
        // The image is built against the writer's direct content, so it needs the writer created
        // above and the document already open.
        Image barcodeImg = barcodeUtil.generateBarcodeImage(writer.getDirectContent(), barcodeText);
        // The barcode image is drawn at 60% of its generated size.
        barcodeImg.scalePercent(60);
        // Grey bordered cell
        PdfPCell cell = new PdfPCell();
        // The outer cell gives the grey border and padding; the borderless inner table inside it
        // stacks name/code, image and text vertically.
        cell.setBorder(Rectangle.BOX); // Enable all borders
        cell.setBorderWidth(1f);
        cell.setBorderColor(new BaseColor(191, 191, 191)); // RGB for #BFBFBF
        cell.setPadding(10f);
        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Inner table for layout
        PdfPTable innerTable = new PdfPTable(1);
        innerTable.setWidthPercentage(100);
        // --- Product Name & Code (Aligned Left) ---
        PdfPCell nameCell = new PdfPCell();
        nameCell.setBorder(PdfPCell.NO_BORDER);
        nameCell.setHorizontalAlignment(Element.ALIGN_LEFT);
        nameCell.setPaddingBottom(8f);
        Paragraph namePara = new Paragraph(product.getProductName(), new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.BOLD));
        namePara.setAlignment(Element.ALIGN_LEFT);
        namePara.setSpacingAfter(4f);
        Paragraph codePara = new Paragraph("Product Code: " + product.getProductCode(),
                new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10));
        codePara.setAlignment(Element.ALIGN_LEFT);
        nameCell.addElement(namePara);
        nameCell.addElement(codePara);
        innerTable.addCell(nameCell);
        // --- Barcode Image (Centered) ---
        PdfPCell imgCell = new PdfPCell(barcodeImg, true);
        imgCell.setBorder(PdfPCell.NO_BORDER);
        imgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        imgCell.setPaddingBottom(8f);
        innerTable.addCell(imgCell);
        // --- Barcode Text (Centered) ---
        PdfPCell codeCell = new PdfPCell(new Paragraph(barcodeText, new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10)));
        codeCell.setBorder(PdfPCell.NO_BORDER);
        codeCell.setHorizontalAlignment(Element.ALIGN_CENTER);
        innerTable.addCell(codeCell);
        // Add inner table to the bordered cell
        cell.addElement(innerTable);
        table.addCell(cell);
        document.add(table);
        // After close the PDF bytes in pdfOutput are final and can be zipped.
        document.close();
        // ZIP Generation of a single file
        ByteArrayOutputStream zipOutput = new ByteArrayOutputStream();
        // Closing the ZipOutputStream at the end of the try block writes the archive's central
        // directory, so zipOutput is read only after the block.
        try (ZipOutputStream zipOut = new ZipOutputStream(zipOutput)) {
            // The single entry is named after the product name with a .pdf suffix.
            ZipEntry entry = new ZipEntry(product.getProductName() + ".pdf");
            zipOut.putNextEntry(entry);
            zipOut.write(pdfOutput.toByteArray());
            zipOut.closeEntry();
        }
        // Dynamically create file name
        String filterName = product.getProductCode();
        // LocalDate.toString gives an ISO YYYY-MM-DD string; removing the hyphens leaves eight
        // digits YYYYMMDD.
        String today = LocalDate.now().toString().replace("-", ""); // Format: yyyyMMdd
        String fileName = "ProductBarcode_" + filterName + "_" + today + ".zip";

        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + fileName)
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(zipOutput.toByteArray());
    }

    /**
     * Renders every product returned by getFilteredProducts as a card in a two-column grid, added
     * four cards per table, into one PDF and zips it as ProductBarcodes.pdf. An empty result
     * throws rather than producing an empty document. The download name reflects the configure
     * filter and the current date.
     */
    @Override
    public ResponseEntity<byte[]> generateA4BarcodeZip(Boolean isConfigured) throws Exception {
        List<Products> products = getFilteredProducts(isConfigured);
        if (products == null || products.isEmpty()) {
            throw new RuntimeException("No products found ");
        }
        ByteArrayOutputStream pdfOutput = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4, 20, 20, 20, 20);
        PdfWriter writer = PdfWriter.getInstance(document, pdfOutput);
        document.open();
        // cellCount counts the cards in the current table; once it reaches 4 the two-row table is
        // added to the document and a fresh one is started.
        int cellCount = 0;
        PdfPTable table = new PdfPTable(2); // 2x2 layout
        table.setWidthPercentage(100);
        table.setSpacingBefore(10f);
        table.setSpacingAfter(20f);
        for (Products product : products) {
            String barcodeText = product.getBarCode().trim();
            Image barcodeImg = barcodeUtil.generateBarcodeImage(writer.getDirectContent(), barcodeText);
            // Every product needs a non-null barcode, because a null makes trim() throw and stops
            // the whole export.
            barcodeImg.scalePercent(60);

            // Main card-like cell
            PdfPCell cell = new PdfPCell();
            cell.setBorder(Rectangle.BOX);
            cell.setBorderWidth(1f);
            cell.setBorderColor(new BaseColor(191, 191, 191)); // #BFBFBF
            // The card padding is 15 here, larger than the 10 used by the single-product export.
            cell.setPadding(15f);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

            // Inner table (vertical layout)
            PdfPTable innerTable = new PdfPTable(1);
            innerTable.setWidthPercentage(100);
            // Product name and code
            PdfPCell nameCell = new PdfPCell();
            nameCell.setBorder(PdfPCell.NO_BORDER);
            nameCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            nameCell.setPadding(5f);
            Paragraph namePara = new Paragraph(product.getProductName(),
                    new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.BOLD));
            namePara.setAlignment(Element.ALIGN_LEFT);
            namePara.setSpacingAfter(4f);
            Paragraph codePara = new Paragraph("Product Code: " + product.getProductCode(),
                    new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10));
            codePara.setAlignment(Element.ALIGN_LEFT);
            nameCell.addElement(namePara);
            nameCell.addElement(codePara);
            // These setters repeat or replace the ones made above; the later calls win, so the
            // name cell ends up left-aligned with padding 5 except 8 at the bottom.
            nameCell.setBorder(PdfPCell.NO_BORDER);
            nameCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            nameCell.setPaddingBottom(8f);
            innerTable.addCell(nameCell);
            // Barcode image
            PdfPCell imgCell = new PdfPCell(barcodeImg, true);
            imgCell.setBorder(PdfPCell.NO_BORDER);
            imgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            imgCell.setPaddingBottom(8f);
            innerTable.addCell(imgCell);
            // Barcode code
            PdfPCell codeCell = new PdfPCell(new Paragraph(barcodeText, new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10)));
            codeCell.setBorder(PdfPCell.NO_BORDER);
            codeCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            innerTable.addCell(codeCell);
            // Add inner table to cell
            cell.addElement(innerTable);
            table.addCell(cell);
            cellCount++;

            // If 4 cells are added, flush the page
            if (cellCount == 4) {
                // The table holds exactly two full rows at this point; no new page is requested
                // explicitly, so page breaks depend on how tall the tables are.
                document.add(table);
                table = new PdfPTable(2); // reset for new page
                table.setWidthPercentage(100);
                table.setSpacingBefore(10f);
                table.setSpacingAfter(20f);
                cellCount = 0;
            }
        }
        if (cellCount > 0) {
            // Fill remaining cells with empty cells if needed
            while (cellCount < 4) {
                // iText renders only complete table rows, so a leftover card needs filler cells;
                // the loop pads up to four. Example: 9 products give tables of 4, 4 and 1, and the
                // last gets 3 empty borderless cells.
                PdfPCell empty = new PdfPCell();
                empty.setBorder(PdfPCell.NO_BORDER);
                table.addCell(empty);
                cellCount++;
            }
            document.add(table);
        }
        // Closing finishes the PDF bytes before they are zipped.
        document.close();
        // Zip the PDF
        ByteArrayOutputStream zipOutput = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(zipOutput)) {
            ZipEntry entry = new ZipEntry("ProductBarcodes.pdf");
            zipOut.putNextEntry(entry);
            zipOut.write(pdfOutput.toByteArray());
            zipOut.closeEntry();
        }
        // Determine filter name based on `configure` flag
        String filterName = "All";
        // A null flag names the file "All", true names it "Configured" and false names it
        // "simple".
        if (isConfigured != null) {
            filterName = isConfigured ? "Configured" : "simple";
        }

        // Generate date in YYYYMMDD format
        String today = LocalDate.now().toString().replace("-", "");
        String fileName = "ProductBarcodes_" + filterName + "_" + today + ".zip";

        return ResponseEntity.ok()
                .header("Content-Disposition", "attachment; filename=" + fileName)
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(zipOutput.toByteArray());
    }

    /**
     * Draws a 450x320 white PNG label: wrapped bold "Product:" line, wrapped "Product ID:" line
     * holding the product code, a ZXing CODE_128 barcode, and the barcode text centered below it,
     * returned inline. The layout is cumulative, since each text block returns the y it ended at,
     * so a long name pushes everything below it down, and anything past 320 pixels falls outside
     * the image.
     */
    @Override
    public ResponseEntity<byte[]> generateBarcodeImg(Long productKeyId) throws Exception {
        // Step 1: Load product
        Products product = productsRepository.findById(productKeyId)
                .orElseThrow(() -> new RuntimeException("Product not found"));

        String productName = product.getProductName();
        // String.valueOf turns a null product code into the text "null" instead of failing.
        String productId = String.valueOf(product.getProductCode());
        String barcodeText = product.getBarCode();

        // Step 2: Generate barcode
        BitMatrix matrix = new MultiFormatWriter().encode(barcodeText, BarcodeFormat.CODE_128, 300, 120);
        // ZXing is asked for 300x120, but 300 is a minimum width and long content can give a wider
        // matrix, which is why the centering below uses the image's real width.
        BufferedImage barcodeImage = MatrixToImageWriter.toBufferedImage(matrix);

        int width = 450;
        int height = 320;

        // TYPE_INT_RGB has no alpha channel, so the white fill below is the background.
        BufferedImage finalImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = finalImage.createGraphics();

        // Fill white background
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);

        // Text is drawn at its baseline, so the first line's baseline sits 40 pixels down.
        int y = 40;

        // Draw product name
        g.setColor(Color.BLACK);
        g.setFont(new java.awt.Font("Arial", java.awt.Font.BOLD, 18));
        // Text wraps within 410 pixels (450 minus 20 on each side) starting at x = 20; the return
        // value is the baseline just below the last line drawn.
        y = drawWrappedText(g, "Product: " + productName, 20, y, width - 40);

        // Draw product ID
        g.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 16));
        // The extra 10 pixels separate the ID block from the name block.
        y = drawWrappedText(g, "Product ID: " + productId, 20, y + 10, width - 40);

        // Draw barcode image
        int barcodeX = (width - barcodeImage.getWidth()) / 2;
        // The barcode starts 20 pixels below the text; a 300-pixel-wide image is centered at x =
        // (450 - 300) / 2 = 75.
        int barcodeY = y + 20;
        g.drawImage(barcodeImage, barcodeX, barcodeY, null);

        // Draw barcode text
        g.setFont(new java.awt.Font("Arial", java.awt.Font.PLAIN, 16));
        int textMaxWidth = width - 40;
        // The barcode text's baseline is 25 pixels below the barcode's bottom edge, and each
        // wrapped line is centered across the full 450 pixels.
        drawWrappedCenteredText(g, barcodeText, width, barcodeY + barcodeImage.getHeight() + 25, textMaxWidth);

        // The Graphics2D context is released before encoding; all drawing must be done by this
        // point.
        g.dispose();

        // Convert to byte array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // ImageIO writes PNG bytes into memory; those bytes also give the Content-Length header
        // below.
        ImageIO.write(finalImage, "png", baos);
        byte[] finalBytes = baos.toByteArray();

        // Return response
        return ResponseEntity.ok()
                .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=product_barcode.png")
                .contentType(MediaType.IMAGE_PNG)
                .contentLength(finalBytes.length)
                .body(finalBytes);
    }

    /**
     * Same two-column, four-per-table card grid as generateA4BarcodeZip, but with no check for an
     * empty product list, and the PDF is returned inside a ZIP with the fixed name
     * ProductBarcodes.zip rather than a dated, filter-named one.
     */
    @Override
    public ResponseEntity<byte[]> generateA4BarcodePdf(Boolean isConfigured) throws Exception {
        List<Products> products = getFilteredProducts(isConfigured);
        ByteArrayOutputStream pdfOutput = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4, 20, 20, 20, 20);
        PdfWriter writer = PdfWriter.getInstance(document, pdfOutput);
        document.open();
        int cellCount = 0;
        PdfPTable table = new PdfPTable(2); // 2x2 layout
        table.setWidthPercentage(100);
        table.setSpacingBefore(10f);
        table.setSpacingAfter(20f);
        for (Products product : products) {

            // A product with a null barcode makes trim() throw and stops the whole export.
            String barcodeText = product.getBarCode().trim();
            Image barcodeImg = barcodeUtil.generateBarcodeImage(writer.getDirectContent(), barcodeText);
            barcodeImg.scalePercent(60);

            // Main card-like cell
            PdfPCell cell = new PdfPCell();

            cell.setBorder(Rectangle.BOX);
            cell.setBorderWidth(1f);
            cell.setBorderColor(new BaseColor(191, 191, 191)); // #BFBFBF
            cell.setPadding(15f);
            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
            // Inner table (vertical layout)
            PdfPTable innerTable = new PdfPTable(1);
            innerTable.setWidthPercentage(100);
            PdfPCell nameCell = new PdfPCell();
            nameCell.setBorder(PdfPCell.NO_BORDER);
            nameCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            nameCell.setPadding(5f);
            Paragraph namePara = new Paragraph(product.getProductName(),
                    new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 12, Font.BOLD));
            namePara.setAlignment(Element.ALIGN_LEFT);
            namePara.setSpacingAfter(4f);
            Paragraph codePara = new Paragraph("Product Code: " + product.getProductCode(),
                    new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10));
            codePara.setAlignment(Element.ALIGN_LEFT);
            nameCell.addElement(namePara);
            nameCell.addElement(codePara);
            nameCell.setBorder(PdfPCell.NO_BORDER);
            nameCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            nameCell.setPaddingBottom(8f);
            innerTable.addCell(nameCell);
            // Barcode image
            PdfPCell imgCell = new PdfPCell(barcodeImg, true);
            imgCell.setBorder(PdfPCell.NO_BORDER);
            imgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            imgCell.setPaddingBottom(8f);
            innerTable.addCell(imgCell);
            // Barcode code
            PdfPCell codeCell = new PdfPCell(new Paragraph(barcodeText, new com.itextpdf.text.Font(Font.FontFamily.HELVETICA, 10)));
            codeCell.setBorder(PdfPCell.NO_BORDER);
            codeCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            innerTable.addCell(codeCell);
            // Add inner table to cell
            cell.addElement(innerTable);
            table.addCell(cell);
            cellCount++;
            // If 4 cells are added, flush the page
            if (cellCount == 4) {
                document.add(table);
                table = new PdfPTable(2); // reset for new page
                table.setWidthPercentage(100);
                table.setSpacingBefore(10f);
                table.setSpacingAfter(20f);
                cellCount = 0;
            }
        }
        // The last partial table is padded to four cells so its final row is complete and gets
        // rendered.
        if (cellCount > 0) {
            // Fill remaining cells with empty cells if needed
            while (cellCount < 4) {
                PdfPCell empty = new PdfPCell();
                empty.setBorder(PdfPCell.NO_BORDER);
                table.addCell(empty);
                cellCount++;
            }
            document.add(table);
        }
        // The PDF is complete only after close, which is why zipping follows it.
        document.close();
        // Zip the PDF
        ByteArrayOutputStream zipOutput = new ByteArrayOutputStream();
        try (ZipOutputStream zipOut = new ZipOutputStream(zipOutput)) {
            ZipEntry entry = new ZipEntry("ProductBarcodes.pdf");
            zipOut.putNextEntry(entry);
            zipOut.write(pdfOutput.toByteArray());
            zipOut.closeEntry();
        }
        return ResponseEntity.ok()
                .header("Content-Disposition", "attachment; filename=ProductBarcodes.zip")
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .body(zipOutput.toByteArray());
    }

    /**
     * Unpaged, search-free version of the visibility rules in getProductsByOrganization, used by
     * both A4 exports. The caller and their first role are read inside the specification, so they
     * are resolved when findAll evaluates it on the request thread.
     */
    public List<Products> getFilteredProducts(Boolean isConfigured) {
        Specification<Products> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            PlatformUser user = getAuthenticatedUser();
            Organization organizationKeyId = user.getOrganization();
            // Only the first role decides whether the store-scoped branch or the
            // organization/merchant branch applies.
            PlatformRole role = user.getRoles().get(0);

            // Avoid duplicate join results
            query.distinct(true);
            // distinct keeps a product that is linked to several stores from appearing once per
            // store link.
            Join<Products, OrganizationStoreEntity> storeJoin = root.join("stores", JoinType.LEFT);
            // Store staff are limited to links to their assigned stores that are not soft-deleted.
            if (role.getRoleName().equalsIgnoreCase("Store Manager") || role.getRoleName().equalsIgnoreCase("Store Operator")) {
                predicates.add(cb.and(
                        cb.in(storeJoin.get("store")).value(user.getOrganizationStore()),
                        cb.notEqual(storeJoin.get("status"), (short) -1)
                ));
            } else {
                // Merchant condition
                Predicate merchantIdPredicate = cb.and(
                        cb.equal(storeJoin.get("merchantId"), organizationKeyId),
                        cb.notEqual(storeJoin.get("status"), (short) -1)
                );
                Predicate orgPredicate = cb.equal(root.get("organization"), organizationKeyId);
                // Other users see products their organization owns, or products linked through a
                // non-deleted link whose merchantId is their organization.
                predicates.add(cb.or(merchantIdPredicate, orgPredicate));
            }
            // Apply -1 condition directly on the Products table (root)
            predicates.add(cb.notEqual(root.get("status"), (short) -1));
            // Optional: Add filter for `configure` flag if provided
            if (isConfigured != null) {
                // A null flag leaves configurable and simple products mixed together.
                predicates.add(isConfigured
                        ? cb.isTrue(root.get("configure"))
                        : cb.isFalse(root.get("configure")));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };

        return productsRepository.findAll(spec);
    }

    /**
     * Greedy word wrap: each word is added while the current line plus that word and a space still
     * fits maxWidth; otherwise the current line is drawn at y, y moves down one line height and
     * the word starts a new line. It returns the baseline below the last line, which is y plus the
     * height of every line drawn. A single word wider than maxWidth is never split.
     */
    private int drawWrappedText(Graphics2D g, String text, int x, int y, int maxWidth) {
        FontMetrics metrics = g.getFontMetrics();
        // Splitting on single spaces means a double space yields an empty word, which adds an
        // extra space to the line.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String testLine = line + word + " ";
            // The width test includes the trailing space; if the first word alone is too wide, an
            // empty line is drawn before it.
            if (metrics.stringWidth(testLine) > maxWidth) {
                g.drawString(line.toString(), x, y);
                y += metrics.getHeight();
                line = new StringBuilder(word + " ");
            } else {
                line.append(word).append(" ");
            }
        }
        // The final line is always drawn, even if it is empty.
        g.drawString(line.toString(), x, y);
        return y + metrics.getHeight();
    }
    /**
     * Same greedy wrap as drawWrappedText, but each line is centered horizontally and nothing is
     * returned. The measured width includes the trailing space, so each line sits half a space
     * left of true center.
     */
    private void drawWrappedCenteredText(Graphics2D g, String text, int totalWidth, int y, int maxWidth) {
        FontMetrics metrics = g.getFontMetrics();
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String testLine = line + word + " ";
            if (metrics.stringWidth(testLine) > maxWidth) {
                int textWidth = metrics.stringWidth(line.toString());
                // Centering: a 200-pixel line in a 450-pixel image starts at (450 - 200) / 2 =
                // 125.
                int x = (totalWidth - textWidth) / 2;
                g.drawString(line.toString(), x, y);

                y += metrics.getHeight();
                line = new StringBuilder(word + " ");
            } else {
                line.append(word).append(" ");
            }
        }
        int textWidth = metrics.stringWidth(line.toString());
        int x = (totalWidth - textWidth) / 2;
        g.drawString(line.toString(), x, y);
    }



    /**
     * Reads the signed-in PlatformUser from Spring Security. Only a UserInfoUserDetails principal
     * is accepted; any other principal, such as an anonymous string principal, raises
     * IllegalArgumentException, and a missing Authentication fails on getPrincipal.
     */
    private PlatformUser getAuthenticatedUser() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        Object principal = authentication.getPrincipal();

        if (principal instanceof UserInfoUserDetails) {
            UserInfoUserDetails userDetails = (UserInfoUserDetails) principal;
            return userDetails.getUser();
        } else {
            throw new IllegalArgumentException("Authenticated user is not of expected type.");
        }
    }

    /**
     * Converts each product in list order through convertToDTO, so each element costs its own
     * stock query and security lookup.
     */
    private List<ProductDTO> convertToDTOList(List<Products> productsList) {
        return productsList.stream()
                .map(this::convertToDTO)
                .collect(Collectors.toList());
    }

    /**
     * Maps a product into ProductDTO. It copies core fields and stock quantities, then uses the
     * caller's organization manufacture flag and first role to choose which store links appear,
     * whether the product and its stores can be edited, and which status is shown. A null product
     * gives null.
     */
    private ProductDTO convertToDTO(Products product) {
        if (product == null) {
            return null;
        }
        // The caller is read once and used by every branch below.
        PlatformUser authenticatedUser = getAuthenticatedUser();
        ProductDTO productDTO = new ProductDTO();
        productDTO.setSpPerUnit(product.getSpPerUnit());
        productDTO.setProductKeyId(product.getProductId());
        productDTO.setOrganizationKeyId(product.getOrganization().getOrganizationKeyId());
        productDTO.setProductCode(product.getProductCode());
        productDTO.setBarCode(product.getBarCode());
        productDTO.setProductName(product.getProductName());
        productDTO.setProductDescription(product.getProductDescription());
        productDTO.setSku(product.getSku());
        productDTO.setConfigure(product.isConfigure());
        productDTO.setMinSellingPrice(product.getMinSellingPrice());
        productDTO.setPurchasePrice(product.getPurchasePrice());
        // Every stock row for the product is loaded once and reused for the per-attribute
        // quantities.
        List<StockInventory> stockInventories = stockInventoryRepository.findByProduct(product);
        if (productDTO.getAttributes() != null) {
            productDTO.setAttributes(product.getProductAttributes().stream().map(map -> {
                ProductAttrDTO productAttrDTO = new ProductAttrDTO();
                productAttrDTO.setAttribute(map.getAttribute());
                productAttrDTO.setPrice(map.getPrice());
                productAttrDTO.setAttributeId(map.getAttributeId());
                productAttrDTO.setSku(map.getSku());
                productAttrDTO.setProduct(map.getProduct());
                productAttrDTO.setAttribute(map.getAttribute());
                productAttrDTO.setPriceVariant(map.getPriceVariant());
                // An attribute's on-hand quantity comes from the first stock row whose product
                // attribute id matches; with no match it is 0.
                List<StockInventory> collect = stockInventories.stream().filter(f -> Objects.equals(f.getProductAttribute().getAttributeId(), map.getAttributeId())).collect(Collectors.toList());
                if (!collect.isEmpty()) {
                    productAttrDTO.setQuantityOnHand(collect.get(0).getQuantityOnHand());
                } else {
                    productAttrDTO.setQuantityOnHand(0);
                }
                return productAttrDTO;
            }).collect(Collectors.toList()));
        } else {
               // Without attributes, the first stock row's quantity is used, or 0; the quantity
               // set further down from product.getQuantity() then replaces this value.
               if (!stockInventories.isEmpty()){
                   productDTO.setQuantity(stockInventories.get(0).getQuantityOnHand());
               }else{
                   productDTO.setQuantity(0);
               }
        }
        productDTO.setSellingPrice(product.getSellingPrice());
        productDTO.setSpInclusiveTax(product.getSpInclusiveTax());
        // The tax class id is narrowed from the entity's value to the DTO's Long.
        if (product.getTaxClass() != null) {
            TaxClass taxClass = product.getTaxClass();
            productDTO.setTaxClassId((long) taxClass.getTaxClassId());
        }
        if (product.getProductImages() != null) {
            productDTO.setProductImages(product.getProductImages());
        }
        if (product.getProductVideos() != null) {
            productDTO.setProductVideos(product.getProductVideos());
        }
        // Both the category entities and their id list are exposed, with the ids in the same order
        // as the entities.
        if (product.getCategories() != null) {
            productDTO.setCategories(product.getCategories());
            productDTO.setCategoryId(product.getCategories().stream().map(CategoryManager::getCategoryId).toList());
        }
        // The displayed status starts as the product's own status; the store-role and merchant
        // branches may replace it with a value derived from store links.
        Short status = product.getStatus();
        // Both edit flags default to true and are turned off, or back on, by the role branches.
        productDTO.setEdit(true);
        productDTO.setEditStore(true);

        // Only the first role is considered; a user with no roles makes get(0) throw.
        String roleName = authenticatedUser.getRoles().get(0).getRoleName();
        //normal organization
        if (!authenticatedUser.getOrganization().isManufactureAction() && !roleName.equalsIgnoreCase("Store Manager") && !roleName.equalsIgnoreCase("Store Operation")) {
            // Ordinary organization with a role other than the store roles: every store link that
            // is not soft-deleted is listed, both edit flags stay true, and the product's own
            // status is shown.
            if (product.getStores() != null) {
                productDTO.setStores(
                        product.getStores().stream()
                                .filter(f -> f.getStatus() != (short) -1)
                                .map(map -> {
                                    OrganizationStoreEntityDto organizationStoreDropDown = new OrganizationStoreEntityDto();
                                    organizationStoreDropDown.setStoreKeyId(map.getStore().getStoreKeyId());
                                    organizationStoreDropDown.setStoreDisplayName(map.getStore().getStoreDisplayName());
                                    organizationStoreDropDown.setStoreUniqueName(map.getStore().getStoreUniqueName());
                                    organizationStoreDropDown.setQuantity(map.getQuantity());
                                    organizationStoreDropDown.setSellingPrice(map.getSellingPrice());
                                    organizationStoreDropDown.setStatus(map.getStatus());
                                    return organizationStoreDropDown;
                                })
                                .toList()
                );
                // storeKeyId mirrors the ids of the listed stores in the same order; each branch
                // below sets it the same way from its own filtered list.
                productDTO.setStoreKeyId(productDTO.getStores().stream().map(OrganizationStoreEntityDto::getStoreKeyId).toList());
            }
        } else {
            // In every remaining case editing the product itself is off by default, and only the
            // merchant branch can turn it back on for the organization's own products.
            productDTO.setEdit(false);
            if (!authenticatedUser.getOrganization().isManufactureAction()) {
                // Store roles in an ordinary organization see only links to their assigned stores
                // that are not soft-deleted.
                if (roleName.equalsIgnoreCase("Store Operation") || roleName.equalsIgnoreCase("Store Manager")) {
                    productDTO.setStores(
                            product.getStores().stream()
                                    .filter(f -> authenticatedUser.getOrganizationStore().stream().map(OrganizationStore::getStoreKeyId).toList().contains(f.getStore().getStoreKeyId()))
                                    .filter(f -> f.getStatus() != (short) -1)
                                    .map(map -> {
                                        OrganizationStoreEntityDto organizationStoreDropDown = new OrganizationStoreEntityDto();
                                        organizationStoreDropDown.setStoreKeyId(map.getStore().getStoreKeyId());
                                        organizationStoreDropDown.setStoreDisplayName(map.getStore().getStoreDisplayName());
                                        organizationStoreDropDown.setStoreUniqueName(map.getStore().getStoreUniqueName());
                                        organizationStoreDropDown.setQuantity(map.getQuantity());
                                        organizationStoreDropDown.setSellingPrice(map.getSellingPrice());
                                        organizationStoreDropDown.setStatus(map.getStatus());
                                        return organizationStoreDropDown;
                                    })
                                    .toList()
                    );
                    boolean hasActiveStore = productDTO.getStores()
                            .stream()
                            .anyMatch(s -> s.getStatus() == 1);
                    // The status shown to store staff is derived from their links: Active when any
                    // listed link has status 1, otherwise -1, which displays as InActive. Example:
                    // links with statuses 0 and 1 show Active, and links that are all 0 show
                    // InActive.
                    short resolvedStatus = hasActiveStore ? (short) 1 : (short) -1;
                    status = resolvedStatus;
                    productDTO.setStoreKeyId(productDTO.getStores().stream().map(OrganizationStoreEntityDto::getStoreKeyId).toList());
                } else {
                    productDTO.setEditStore(false);
                    productDTO.setStores(
                            product.getStores().stream()
                                    .filter(f -> authenticatedUser.getOrganizationStore().stream().map(OrganizationStore::getStoreKeyId).toList().contains(f.getStore().getStoreKeyId()))
                                    .filter(f -> f.getStatus() != (short) -1)
                                    .map(map -> {
                                        OrganizationStoreEntityDto organizationStoreDropDown = new OrganizationStoreEntityDto();
                                        organizationStoreDropDown.setStoreKeyId(map.getStore().getStoreKeyId());
                                        organizationStoreDropDown.setStoreDisplayName(map.getStore().getStoreDisplayName());
                                        organizationStoreDropDown.setStoreUniqueName(map.getStore().getStoreUniqueName());
                                        organizationStoreDropDown.setQuantity(map.getQuantity());
                                        organizationStoreDropDown.setSellingPrice(map.getSellingPrice());
                                        organizationStoreDropDown.setStatus(map.getStatus());
                                        return organizationStoreDropDown;
                                    })
                                    .toList()
                    );
                    status = product.getStatus();
                    productDTO.setStoreKeyId(productDTO.getStores().stream().map(OrganizationStoreEntityDto::getStoreKeyId).toList());
                }
            } else {
                // Store roles in a manufacture organization: the store filter and the Active/-1
                // status rule are the same as for ordinary-organization staff, and editStore is
                // set when the product belongs to the caller's organization.
                if (roleName.equalsIgnoreCase("Store Operation") || roleName.equalsIgnoreCase("Store Manager")) {
                    // Set store-specific logic for store operation and store manager roles
                    if (product.getOrganization().getOrganizationKeyId().equals(authenticatedUser.getOrganization().getOrganizationKeyId())) {
                        productDTO.setEditStore(true);
                    }
                    productDTO.setStores(
                            product.getStores().stream()
                                    .filter(f -> authenticatedUser.getOrganizationStore().stream().map(OrganizationStore::getStoreKeyId).toList().contains(f.getStore().getStoreKeyId()))
                                    .filter(f -> f.getStatus() != (short) -1)
                                    .map(map -> {
                                        OrganizationStoreEntityDto organizationStoreDropDown = new OrganizationStoreEntityDto();
                                        organizationStoreDropDown.setStoreKeyId(map.getStore().getStoreKeyId());
                                        organizationStoreDropDown.setStoreDisplayName(map.getStore().getStoreDisplayName());
                                        organizationStoreDropDown.setStoreUniqueName(map.getStore().getStoreUniqueName());
                                        organizationStoreDropDown.setQuantity(map.getQuantity());
                                        organizationStoreDropDown.setSellingPrice(map.getSellingPrice());
                                        organizationStoreDropDown.setStatus(map.getStatus());
                                        return organizationStoreDropDown;
                                    })
                                    .toList()
                    );
                    boolean hasActiveStore = productDTO.getStores()
                            .stream()
                            .anyMatch(s -> s.getStatus() == 1);
                    short resolvedStatus = hasActiveStore ? (short) 1 : (short) -1;
                    status = resolvedStatus;
                    productDTO.setStoreKeyId(productDTO.getStores().stream().map(OrganizationStoreEntityDto::getStoreKeyId).toList());
                } else {
                    // Set store-specific logic based on merchant organization key
                    if (product.getOrganization().getOrganizationKeyId().equals(authenticatedUser.getOrganization().getOrganizationKeyId())) {
                        // A manufacture organization viewing its own product regains both edit
                        // flags.
                        productDTO.setEditStore(true);
                        productDTO.setEdit(true);
                    }
                    // The merchant view lists only links whose merchantId is the caller's
                    // organization, comparing the two keys by their string form, and skips
                    // soft-deleted links.
                    productDTO.setStores(
                            product.getStores().stream()
                                    .filter(f -> f.getMerchantId() != null && f.getMerchantId().getOrganizationKeyId().toString().equals(authenticatedUser.getOrganization().getOrganizationKeyId().toString()))
                                    .filter(f -> f.getStatus() != (short) -1)
                                    .map(map -> {
                                        OrganizationStoreEntityDto organizationStoreDropDown = new OrganizationStoreEntityDto();
                                        organizationStoreDropDown.setStoreKeyId(map.getStore().getStoreKeyId());
                                        organizationStoreDropDown.setStoreDisplayName(map.getStore().getStoreDisplayName());
                                        organizationStoreDropDown.setStoreUniqueName(map.getStore().getStoreUniqueName());
                                        organizationStoreDropDown.setQuantity(map.getQuantity());
                                        organizationStoreDropDown.setSellingPrice(map.getSellingPrice());
                                        organizationStoreDropDown.setStatus(map.getStatus());
                                        return organizationStoreDropDown;
                                    })
                                    .toList()
                    );
                    // Status resolution: an own product shows its own status. Another
                    // organization's product also shows its own status when no merchant links
                    // remain; otherwise it is 1 if any listed link is active and 0 if not.
                    // Example: listed links with statuses 0 and 0 resolve to 0 and display
                    // InActive.
                    boolean isOwnProduct = product.getOrganization().getOrganizationKeyId()
                            .equals(authenticatedUser.getOrganization().getOrganizationKeyId());

                    Short resolvedStatus;
                    if (isOwnProduct) {
                        resolvedStatus = product.getStatus();
                    } else {
                        if (productDTO.getStores().isEmpty()) {
                            resolvedStatus = product.getStatus();
                        } else {
                            boolean hasActiveStore = productDTO.getStores()
                                    .stream()
                                    .anyMatch(s -> s.getStatus() == 1);
                            resolvedStatus = hasActiveStore ? (short) 1 : (short) 0;
                        }
                    }
                    status = resolvedStatus;
                    productDTO.setStoreKeyId(productDTO.getStores().stream().map(OrganizationStoreEntityDto::getStoreKeyId).toList());
                }
            }
        }
        productDTO.setStockStatus(product.getStockStatus());
        // Only exactly 1 displays as Active; 0 and -1 both display as InActive.
        if (status == 1) {
            productDTO.setStatus("Active");
        } else {
            productDTO.setStatus("InActive");
        }
        // The DTO quantity is the product-level figure, which create, update and import all set.
        productDTO.setQuantity(product.getQuantity());
        productDTO.setSellingUOM(Optional.ofNullable(product.getSellingUOM()).map(Weight::getName).orElse(null));
        productDTO.setHsnCode(product.getHsnCode());
        productDTO.setSellingUOM(Optional.ofNullable(product.getSellingUOM()).map(Weight::getName).orElse(null));
        productDTO.setNoUnitInBox(product.getNoUnitInBox());
        productDTO.setWeightStatus(product.getWeightStatus());
        productDTO.setWeight(product.getWeight());
        // Brand entity and id are set together, or both left unset when there is no brand.
        if (product.getBrand() != null) {
            productDTO.setBrand(product.getBrand());
            productDTO.setBrandId(product.getBrand().getBrandId());
        }
        productDTO.setCreatedOn(product.getCreatedOn());
        productDTO.setCreatedBy(product.getCreatedBy());
        productDTO.setModifiedOn(product.getModifiedOn());
        productDTO.setModifiedBy(product.getModifiedBy());
        productDTO.setDeletedOn(product.getDeletedOn());
        productDTO.setDeletedBy(product.getDeletedBy());
        return productDTO;
    }

    /**
     * Applies a full edit to an existing product: optional uniqueness checks, price checks, field
     * copy, store link reconciliation, retiring matching merchant products, categories, brand,
     * attribute upsert and media linking. The uniqueness checks leave out the product itself
     * through the ...ProductIdNot queries and run only when the DTO's edit flag is true. The
     * product is saved twice, once before the store work and once after categories and brand are
     * set.
     */
    @Override
    public Products updateProduct(Long productKeyId, ProductDTO productDTO) {
        Products existingProduct = productsRepository.findById(productKeyId)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found with id: " + productKeyId));
        // The organization used for the uniqueness checks comes from the DTO rather than from the
        // product being edited.
        Organization organization = organizationRepository.findById(productDTO.getOrganizationKeyId())
                .orElseThrow(() -> new ResourceNotFoundException("Organization not found"));
        if (productDTO.isEdit()) {
            if (!organization.isManufactureAction()) {
                // The exists... queries leave out this product's own id, so saving a product with
                // its unchanged code, SKU and barcode does not collide with itself.
                if (productsRepository.existsByProductCodeAndOrganizationAndProductIdNot(productDTO.getProductCode(), organization, productKeyId)) {
                    throw new ResourceNotFoundException("This Product Code already exists your Organization.");
                }

                if (productsRepository.existsBySkuAndOrganizationAndProductIdNot(productDTO.getSku(), organization, productKeyId)) {
                    throw new ResourceNotFoundException("This Product SKU already exists your Organization.");
                }

                if (productsRepository.existsByBarCodeAndOrganizationAndProductIdNot(productDTO.getBarCode(), organization, productKeyId)) {
                    throw new ResourceNotFoundException("This Product barCode already exists your Organization.");
                }

                if (productDTO.getHsnCode() != null && !productDTO.getHsnCode().matches("\\d+")) {
                    throw new IllegalArgumentException("HSN Code must contain only numbers.");
                }
            } else {
                if (productsRepository.existsByProductCodeAndOrganizationAndProductIdNot(productDTO.getProductCode(), organization, productKeyId)) {
                    throw new ResourceNotFoundException("This Product Code already exists your Organization.");
                }
                if (productsRepository.existsBySkuAndOrganizationAndProductIdNot(productDTO.getSku(), organization, productKeyId)) {
                    throw new ResourceNotFoundException("This Product SKU already exists your Organization.");
                }
                if (productsRepository.existsByBarCodeAndOrganizationAndProductIdNot(productDTO.getBarCode(), organization, productKeyId)) {
                    throw new ResourceNotFoundException("This Product barCode already exists your Organization.");
                }
                if (productDTO.getHsnCode() != null && !productDTO.getHsnCode().matches("\\d+")) {
                    throw new IllegalArgumentException("HSN Code must contain only numbers.");
                }
                // Manufacture organizations are also checked against their manufacture
                // organization, again leaving out this product's id.
                if (productsRepository.existsByProductCodeAndOrganizationAndProductIdNot(productDTO.getProductCode(), organization.getManufactureOrg(), productKeyId)) {
                    throw new ResourceNotFoundException("This Product Code already exists your Manufacture Organization.");
                }
                if (productsRepository.existsBySkuAndOrganizationAndProductIdNot(productDTO.getSku(), organization.getManufactureOrg(), productKeyId)) {
                    throw new ResourceNotFoundException("This Product SKU already exists your Manufacture Organization.");
                }
                if (productsRepository.existsByBarCodeAndOrganizationAndProductIdNot(productDTO.getBarCode(), organization.getManufactureOrg(), productKeyId)) {
                    throw new ResourceNotFoundException("This Product barCode already exists your Manufacture Organization.");
                }
            }
        }
        // The price rules match createProduct, but here the product-level checks run before the
        // per-store checks, so when both fail a different message comes back.
        if (productDTO.getSellingPrice().compareTo(productDTO.getMinSellingPrice()) < 0) {
            throw new ResourceNotFoundException(
                    "The selling price of " + productDTO.getSellingPrice()
                            + " is below the minimum allowed price of " + productDTO.getMinSellingPrice() + ".");
        }
        if (productDTO.getPurchasePrice() != null) {
            if (productDTO.getSellingPrice().compareTo(productDTO.getPurchasePrice()) < 0) {
                throw new ResourceNotFoundException(
                        "The selling price of " + productDTO.getSellingPrice()
                                + " is below the purchase price of " + productDTO.getPurchasePrice() + ".");
            }

            if (productDTO.getMinSellingPrice().compareTo(productDTO.getPurchasePrice()) < 0) {
                throw new ResourceNotFoundException(
                        "The minimum selling price of " + productDTO.getMinSellingPrice()
                                + " is below the purchase price of " + productDTO.getPurchasePrice() + ".");
            }
        }
        // Every store price must lie between the minimum price and the product selling price, both
        // inclusive; getStores() must not be null.
        if (!productDTO.getStores().isEmpty() && productDTO.getMinSellingPrice() != null) {
            BigDecimal minSellingPrice = productDTO.getMinSellingPrice();
            BigDecimal productSellingPrice = productDTO.getSellingPrice();
            for (OrganizationStoreEntityDto store : productDTO.getStores()) {
                if (store.getSellingPrice().compareTo(minSellingPrice) < 0) {
                    throw new ResourceNotFoundException(
                            "The store has a selling price of " + store.getSellingPrice() +
                                    ", which is below the minimum allowed price of " + minSellingPrice + "."
                    );
                }
                if (store.getSellingPrice().compareTo(productSellingPrice) > 0) {
                    throw new ResourceNotFoundException(
                            "The store has a selling price of " + store.getSellingPrice() +
                                    ", which is below the minimum allowed price of product " + productSellingPrice + "."
                    );
                }
            }
        }
        existingProduct.setProductName(productDTO.getProductName());
        existingProduct.setProductCode(productDTO.getProductCode());
        existingProduct.setSku(productDTO.getSku());
        // Code, SKU and barcode are overwritten from the DTO whether or not the uniqueness checks
        // ran.
        existingProduct.setBarCode(productDTO.getBarCode());
        existingProduct.setProductDescription(productDTO.getProductDescription());
        existingProduct.setSellingPrice(productDTO.getSellingPrice());
        existingProduct.setHsnCode(productDTO.getHsnCode());
        // The product-level quantity is reset to 1000 on every update.
        existingProduct.setQuantity(1000);
        existingProduct.setWeight(productDTO.getWeight());
        existingProduct.setWeightStatus(productDTO.getWeightStatus());
        existingProduct.setStockStatus(productDTO.getStockStatus());
        existingProduct.setSpPerUnit(productDTO.getSpPerUnit());
        existingProduct.setNoUnitInBox(productDTO.getNoUnitInBox());
        existingProduct.setSellingUOM(getWeight(productDTO.getSellingUOM()));
        existingProduct.setSpInclusiveTax(productDTO.isSpInclusiveTax());
        existingProduct.setConfigure(productDTO.isConfigure());
        // A null tax class id keeps the current tax class, while an id with no match clears it to
        // null.
        TaxClass taxClass = null;
        if (productDTO.getTaxClassId() != null) {
            taxClass = taxClassRepository.findById(Math.toIntExact(productDTO.getTaxClassId())).orElse(null);
            existingProduct.setTaxClass(taxClass);
        }
        // Null minimum and purchase prices are stored as zero.
        existingProduct.setMinSellingPrice(Optional.ofNullable(productDTO.getMinSellingPrice()).orElse(BigDecimal.ZERO));
        existingProduct.setPurchasePrice(Optional.ofNullable(productDTO.getPurchasePrice()).orElse(BigDecimal.ZERO));
        PlatformUser authenticatedUser = getAuthenticatedUser();
        // The modifier key is narrowed to int and throws ArithmeticException if it is out of
        // range.
        existingProduct.setModifiedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        existingProduct.setModifiedOn(new Date());

        List<OrganizationStoreEntityDto> productDTOStores = productDTO.getStores();

        // Saving here, before the store loop, means the tax rates copied into the store links come
        // from the updated tax class.
        Products existingProduct1 = productsRepository.save(existingProduct);

        String roleName = authenticatedUser.getRoles().get(0).getRoleName();

        // The store ids in the request define the desired set of active links.
        List<Integer> storeKeyIds = productDTOStores.stream()
                .map(OrganizationStoreEntityDto::getStoreKeyId)
                .collect(Collectors.toList());

        List<OrganizationStoreEntity> byProducts = organizationStoreEntityRepository.findByProducts(existingProduct1);

        // Existing links are reconciled for non-store-role callers, and for manufacture
        // organizations on merchant stores: a link not in the request becomes -1, and a requested
        // link that was -1 is restored to 1, while other statuses are kept. Example: links A(1),
        // B(-1), C(0) with request [B, C] leave A -1, B 1 and C 0. For all other callers the links
        // are left alone.
        for (OrganizationStoreEntity storeEntity : byProducts) {
            boolean isManufactureAndMerchant = authenticatedUser.getOrganization().isManufactureAction()
                    && storeEntity.getStore().isMerchantIn();
            boolean isNonManager = !roleName.equalsIgnoreCase("Store Manager")
                    && !roleName.equalsIgnoreCase("Store Operation");

            if (isManufactureAndMerchant || isNonManager) {
                if (!storeKeyIds.contains(storeEntity.getStore().getStoreKeyId())) {
                    storeEntity.setStatus((short) -1);
                } else if (storeEntity.getStatus() == (short) -1) {
                    storeEntity.setStatus((short) 1);
                }
                organizationStoreEntityRepository.save(storeEntity);
            }
        }

        if (!productDTOStores.isEmpty()) {
            for (OrganizationStoreEntityDto organizationStores : productDTOStores) {
                // Each requested store must exist, or the update fails after the product and the
                // reconciled links have already been saved.
                OrganizationStore organizationStore = organizationStoreRepository.findById(organizationStores.getStoreKeyId())
                        .orElseThrow(() -> new ResourceNotFoundException("Organization store not found "));

                // Merchant stores logic
                // If merchantIn is true and merchantId does not match the product's organization ID
                if (organizationStore.isMerchantIn() && !organizationStore.getMerchantId().getOrganizationKeyId().equals(existingProduct1.getOrganization().getOrganizationKeyId())) {
                    // Soft-delete matching products of the merchant organization
                    Optional<Products> productCode = productsRepository.findByProductCodeAndOrganization(productDTO.getProductCode(), organizationStore.getMerchantId());
                    // For a merchant store whose merchant is not the product's owner, the merchant
                    // organization's product with the same code, SKU or barcode is set to -1 along
                    // with all its store links; since three lookups run, one product can be hit up
                    // to three times with the same result.
                    productCode.ifPresent(products -> {
                        products.setStatus((short) -1);
                        productsRepository.save(products);
                        products.getStores().forEach(m -> {
                            m.setStatus((short) -1);
                            organizationStoreEntityRepository.save(m);
                        });
                    });

                    Optional<Products> optionalProducts = productsRepository.findBySkuAndOrganization(productDTO.getSku(), organizationStore.getMerchantId());
                    optionalProducts.ifPresent(products -> {
                        products.setStatus((short) -1);
                        productsRepository.save(products);
                        products.getStores().forEach(m -> {
                            m.setStatus((short) -1);
                            organizationStoreEntityRepository.save(m);
                        });
                    });

                    Optional<Products> barCode = productsRepository.findByBarCodeAndOrganization(productDTO.getBarCode(), organizationStore.getMerchantId());
                    barCode.ifPresent(products -> {
                        products.setStatus((short) -1);
                        productsRepository.save(products);
                        products.getStores().forEach(m -> {
                            m.setStatus((short) -1);
                            organizationStoreEntityRepository.save(m);
                        });
                    });
                }

                // Create or update the store mapping
                Optional<OrganizationStoreEntity> byStoreAndProducts = organizationStoreEntityRepository.findByStoreAndProducts(organizationStore, existingProduct1);

                // With no link yet, a new one is built with the composite key, status 1, quantity
                // 1000, the store price or zero, and the tax split in half (rate 12 gives 6.0 and
                // 6.0).
                if (byStoreAndProducts.isEmpty()) {
                    OrganizationStoreEntity organizationStoreEntity = new OrganizationStoreEntity();

                    // If merchantIn is true, set merchantId in organizationStoreEntity
                    if (organizationStore.isMerchantIn()) {
                        // Merchant stores copy their merchantId into the link, as createProduct
                        // does.
                        organizationStoreEntity.setMerchantIn(true);
                        organizationStoreEntity.setMerchantId(organizationStore.getMerchantId());
                    }

                    OrganizationStoreEntityId organizationStoreEntityId = new OrganizationStoreEntityId();
                    organizationStoreEntityId.setStoreKeyId(organizationStores.getStoreKeyId());
                    organizationStoreEntityId.setProductId(existingProduct1.getProductId());
                    organizationStoreEntity.setOrganizationStoreEntityId(organizationStoreEntityId);
                    organizationStoreEntity.setStore(organizationStore);
                    organizationStoreEntity.setCgst(0.0);
                    organizationStoreEntity.setSgst(0.0);
                    if (existingProduct1.getTaxClass() != null) {
                        double halfTaxRate = existingProduct1.getTaxClass().getTaxRate() / 2.0;
                        organizationStoreEntity.setCgst(halfTaxRate);
                        organizationStoreEntity.setSgst(halfTaxRate);
                    }
                    organizationStoreEntity.setQuantity(1000);
                    organizationStoreEntity.setSellingPrice(organizationStores.getSellingPrice() != null ? organizationStores.getSellingPrice() : BigDecimal.ZERO);
                    organizationStoreEntity.setStatus((short) 1);
                    organizationStoreEntity.setProducts(existingProduct1);
                    organizationStoreEntityRepository.save(organizationStoreEntity);
                } else {
                    // An existing link gets its merchant fields, tax split, quantity and price
                    // refreshed, but keeps the status the reconciliation loop gave it.
                    OrganizationStoreEntity organizationStoreEntity = byStoreAndProducts.get();
                    if (organizationStore.isMerchantIn()) {
                        organizationStoreEntity.setMerchantIn(true);
                        organizationStoreEntity.setMerchantId(organizationStore.getMerchantId());
                    }
                    organizationStoreEntity.setCgst(0.0);
                    organizationStoreEntity.setSgst(0.0);
                    if (existingProduct1.getTaxClass() != null) {
                        double halfTaxRate = existingProduct1.getTaxClass().getTaxRate() / 2.0;
                        organizationStoreEntity.setCgst(halfTaxRate);
                        organizationStoreEntity.setSgst(halfTaxRate);
                    }
                    organizationStoreEntity.setQuantity(1000);
                    organizationStoreEntity.setSellingPrice(organizationStores.getSellingPrice() != null ? organizationStores.getSellingPrice() : BigDecimal.ZERO);
                    organizationStoreEntityRepository.save(organizationStoreEntity);
                }
            }
        }

        // Categories are changed only when a non-empty id list is sent, and are persisted by the
        // second save below.
        if (productDTO.getCategoryId() != null && !productDTO.getCategoryId().isEmpty()) {
            existingProduct.setCategories(categoryManagerRepository.findAllById(productDTO.getCategoryId()));
        }
        existingProduct.setNoUnitInBox(productDTO.getNoUnitInBox());
        existingProduct.setSellingUOM(getWeight(productDTO.getSellingUOM()));
        if (productDTO.getBrandId() != null) {
            Brand brand = brandRepository.findById(productDTO.getBrandId())
                    .orElseThrow(() -> new ResourceNotFoundException("Brand not found"));
            existingProduct.setBrand(brand);
        } else {
            // Unlike createProduct, a missing brand id here clears an existing brand.
            existingProduct.setBrand(null);
        }
        // The second save persists the categories, unit and brand set after the store work.
        productsRepository.save(existingProduct);
        if (productDTO.getAttributes() != null && !productDTO.getAttributes().isEmpty()) {
            for (ProductAttrDTO attributeDTO : productDTO.getAttributes()) {
                // Attributes with an empty value list are skipped; the rest are upserted by their
                // attribute id.
                if (!attributeDTO.getAttribute().isEmpty()) {
                    boolean addedNew = false;
                    ProductAttribute productAttribute;
                    Optional<ProductAttribute> attribute = productAttributeRepository.findById(attributeDTO.getAttributeId());
                    if (attribute.isEmpty()) {
                        productAttribute = new ProductAttribute();
                        addedNew = true;
                    } else {
                        productAttribute = attribute.get();
                    }
                    productAttribute.setAttribute(attributeDTO.getAttribute());
                    productAttribute.setPriceVariant(attributeDTO.getPriceVariant());
                    productAttribute.setPrice(attributeDTO.getPrice());
                    productAttribute.setProduct(existingProduct);
                    // The variant SKU is the product SKU followed by "-value" for each attribute
                    // value in order: SKU "TS01" with values Red and L gives "TS01-Red-L".
                    StringBuilder skuStringBuilder = new StringBuilder(existingProduct.getSku());
                    List<AttributeValue> attributeValues = new ArrayList<>();
                    // Fresh AttributeValue objects are built with only name and value, so no other
                    // field on the incoming values is carried over.
                    for (AttributeValue attributeValueDTO : attributeDTO.getAttribute()) {
                        AttributeValue attributeValue = new AttributeValue();
                        attributeValue.setName(attributeValueDTO.getName());
                        attributeValue.setValue(attributeValueDTO.getValue());
                        skuStringBuilder.append("-").append(attributeValueDTO.getValue());
                        attributeValues.add(attributeValue);
                    }
                    productAttribute.setSku(skuStringBuilder.toString());
                    productAttribute.setAttribute(attributeValues);
                    productAttributeRepository.save(productAttribute);
                }
            }
        }
        // Media entries in the DTO are attached to the product and saved again; any already saved
        // are updated in place rather than duplicated, as long as they carry their id.
        productDTO.getProductImages().forEach(img -> {
            img.setProduct(existingProduct);
            productImageRepository.save(img);
        });
        productDTO.getProductVideos().forEach(video -> {
            video.setProduct(existingProduct);
            productVideoRepository.save(video);
        });
        return existingProduct;
    }

    /**
     * Soft-deletes a product: status -1 plus who deleted it and when, then every store link of the
     * product is also set to -1, so listings, which exclude -1 on both the product and the link,
     * stop showing it. Nothing is physically removed.
     */
    @Override
    public void softDeleteProduct(Long productKeyId) {
        Products existingProduct = productsRepository.findById(productKeyId)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found with id: " + productKeyId));
        PlatformUser authenticatedUser = getAuthenticatedUser();
        // -1 is the soft-delete marker that every listing and count in this class filters out.
        existingProduct.setStatus((short) -1);
        existingProduct.setDeletedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
        existingProduct.setDeletedOn(new Date());
        productsRepository.save(existingProduct);
        // The saves happen inside map; collect is the terminal operation that makes the stream run
        // at all, so dropping it would skip every save.
        organizationStoreEntityRepository.findByProducts(existingProduct)
                .stream()
                .map(m -> {
                    m.setStatus((short) -1);
                    organizationStoreEntityRepository.save(m);
                    return m;
                }).collect(Collectors.toList());
    }

    /**
     * Stores an uploaded file in the thumbnail image directory and returns its public URL, or null
     * for a null or empty file. The content type decides the extension used when cutting a long
     * name: png gives ".png", jpeg gives ".jpg" and mp4 gives ".mp4". Names of 55 characters or
     * fewer keep their original extension.
     */
    @Override
    public String getImageDirectory(MultipartFile imageFile) throws IOException {
        String filePath = null;
        if (imageFile != null && !imageFile.isEmpty()) {
            String fileName = StringUtils.cleanPath(imageFile.getOriginalFilename());
            String fileExtension = "";
            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
                fileExtension = fileName.substring(dotIndex);
            }
            // The extension taken from the content type matters only for truncation: a
            // 60-character name with an image/jpeg type keeps its first 51 characters and then
            // ".jpg".
            String contentType = imageFile.getContentType();
            if (contentType != null) {
                if (contentType.equals("image/png")) {
                    fileExtension = ".png";
                } else if (contentType.equals("image/jpeg")) {
                    fileExtension = ".jpg";
                }else  if (contentType.equals("video/mp4")) {
                    fileExtension = ".mp4";
                }
            }
            if (fileName.length() > 55) {
                fileName = fileName.substring(0, 55 - fileExtension.length()) + fileExtension;
            }
            String uploadPath = imageDirectory;
            // An epoch-millisecond prefix and underscores in place of spaces give the stored name,
            // as in uploadFile.
            String uniqueFileName = System.currentTimeMillis() + "_" + fileName.replace(" ", "_");
            File uploadDir = new File(uploadPath);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }
            filePath = uploadPath + uniqueFileName;
            File dest = new File(filePath);
            // Save the file
            imageFile.transferTo(dest);
            // The directory prefix is swapped for the image URL base so callers get a URL rather
            // than a path.
            filePath = filePath.replace(imageDirectory,imageUrlBase);
        }
        return filePath;
    }

    /**
     * Same naming, truncation and content-type rules as getImageDirectory, but the file goes to
     * the video directory and the returned URL uses the video base.
     */
    @Override
    public String getVideoDirectory(MultipartFile imageFile) throws IOException {
        String filePath = null;
        if (imageFile != null && !imageFile.isEmpty()) {

            String fileName = StringUtils.cleanPath(imageFile.getOriginalFilename());
            String fileExtension = "";

            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
                fileExtension = fileName.substring(dotIndex);
            }

            String contentType = imageFile.getContentType();
            if (contentType != null) {
                if (contentType.equals("image/png")) {
                    fileExtension = ".png";
                } else if (contentType.equals("image/jpeg")) {
                    fileExtension = ".jpg";
                }else  if (contentType.equals("video/mp4")) {
                    fileExtension = ".mp4";
                }
            }
            if (fileName.length() > 55) {
                fileName = fileName.substring(0, 55 - fileExtension.length()) + fileExtension;
            }
            // Only the target directory and URL base differ from the image variant.
            String uploadPath = videoDirectory;
            String uniqueFileName = System.currentTimeMillis() + "_" + fileName.replace(" ", "_");
            File uploadDir = new File(uploadPath);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }
            filePath = uploadPath + uniqueFileName;
            File dest = new File(filePath);
            // Save the file
            imageFile.transferTo(dest);
            filePath = filePath.replace(videoDirectory,videoUrlBase);
        }
        return filePath;
    }

    /**
     * Same rules again, writing into the video thumbnail directory and returning a URL under the
     * thumbnail base.
     */
    @Override
    public String getVideoTh(MultipartFile imageFile) throws IOException {
        // Check if the image file is not null and not empty
        String filePath = null;
        if (imageFile != null && !imageFile.isEmpty()) {

            String fileName = StringUtils.cleanPath(imageFile.getOriginalFilename());
            String fileExtension = "";

            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
                fileExtension = fileName.substring(dotIndex);
            }

            // contentType
            String contentType = imageFile.getContentType();
            if (contentType != null) {
                if (contentType.equals("image/png")) {
                    fileExtension = ".png";
                } else if (contentType.equals("image/jpeg")) {
                    fileExtension = ".jpg";
                }else  if (contentType.equals("video/mp4")) {
                    fileExtension = ".mp4";
                }
            }
            if (fileName.length() > 55) {
                fileName = fileName.substring(0, 55 - fileExtension.length()) + fileExtension;
            }
            String uploadPath = videoTh;
            String uniqueFileName = System.currentTimeMillis() + "_" + fileName.replace(" ", "_");
            File uploadDir = new File(uploadPath);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }
            filePath = uploadPath + uniqueFileName;
            File dest = new File(filePath);
            // Save the file
            imageFile.transferTo(dest);
            // The thumbnail directory is swapped for its own URL base, kept separate from the
            // video base.
            filePath = filePath.replace(videoTh,videoThBase);
        }
        return filePath;
    }

    /**
     * Removes the image row by id; the method has no check of its own that the image belongs to
     * the caller's products.
     */
    @Override
    public void deleteImage(Long id) {
        this.productImageRepository.deleteById(id);
    }

    @Override
    public void deleteVideo(Long id) {
        this.productVideoRepository.deleteById(id);
    }


    /**
     * Maps each trimmed header text in the row to its column index. The scan runs from index 0 up
     * to the number of physically present cells, so headers are expected in contiguous columns
     * starting at the first; if a header text appears twice, the later column wins.
     */
    private Map<String, Integer> getHeaderColumns(Row headerRow) {
        Map<String, Integer> headerColumns = new HashMap<>();
        for (int i = 0; i < headerRow.getPhysicalNumberOfCells(); i++) {
            Cell cell = headerRow.getCell(i);
            if (cell != null) {
                // A numeric header cell is read through getCellValue and so becomes text such as
                // "2.0".
                String columnName = getCellValue(cell);
                if (columnName != null) {
                    headerColumns.put(columnName.trim(), i);
                }
            }
        }
        return headerColumns;
    }

    /**
     * Imports products from the first sheet of an uploaded workbook into the caller's
     * organization. The header row must contain all 16 listed names, matched exactly and
     * case-sensitively after trimming. Each later row updates the product found by barcode, or
     * else by product code, or creates a new one; brands and categories named in the row are found
     * or created. An exception on any row stops the loop there.
     */
    @Override
    public String importProducts(MultipartFile file) throws IOException {
        PlatformUser user = getAuthenticatedUser();
        Organization organization = user.getOrganization();

        // WorkbookFactory detects the workbook format from the stream content.
        Workbook workbook = WorkbookFactory.create(file.getInputStream());
        Sheet sheet = workbook.getSheetAt(0);
        // Row 0 has to exist and hold the headers; it is also the row the loop below skips.
        Row headerRow = sheet.getRow(0);

        Map<String, Integer> headerColumns = getHeaderColumns(headerRow);
        List<String> requiredHeaders = Arrays.asList(
                "Product Code",
                "Bar Code",
                "Product Name",
                "Product Description",
                "hsnCode",
                "brand",
                "sku",
                "Category",
                "Store Unique Name",
                "Selling Price",
                "Available Qty",
                "SP Inclusive Tax",
                "Weight",
                "Selling Unit Of Measure",
                "No Unit In Box",
                "Selling Price Per Unit");

        // Every missing header is collected so the error names them all at once, for example
        // "[hsnCode, Weight]".
        List<String> missingHeaders = new ArrayList<>();
        for (String header : requiredHeaders) {
            if (!headerColumns.containsKey(header)) {
                missingHeaders.add(header);
            }
        }
        if (!missingHeaders.isEmpty()) {
            throw new IllegalArgumentException("Missing required column(s) in the Excel file: " + missingHeaders);
        }

        // Unboxing these indexes is safe because the check above guarantees each key is present.
        int productCodeIndex = headerColumns.get("Product Code");
        int barCodeIndex = headerColumns.get("Bar Code");
        int productNameIndex = headerColumns.get("Product Name");
        int productDescriptionIndex = headerColumns.get("Product Description");
        int hsnCodeIndex = headerColumns.get("hsnCode");
        int brandIndex = headerColumns.get("brand");
        int skuIndex = headerColumns.get("sku");
        int categoryIndex = headerColumns.get("Category");
        int storeUniqueNameIndex = headerColumns.get("Store Unique Name");
        int sellingPriceIndex = headerColumns.get("Selling Price");
        int availableQtyIndex = headerColumns.get("Available Qty");
        int spInclusiveTaxIndex = headerColumns.get("SP Inclusive Tax");
        int weightIndex = headerColumns.get("Weight");
        int sellingUOMIndex = headerColumns.get("Selling Unit Of Measure");
        int noUnitInBoxIndex = headerColumns.get("No Unit In Box");
        int spPerUnitIndex = headerColumns.get("Selling Price Per Unit");

        // The sheet iterator visits only rows that physically exist, so fully empty rows in the
        // middle are skipped.
        for (Row row : sheet) {
            if (row.getRowNum() == 0)
                continue;
            Products product = new Products();
            // Numeric barcode cells come back as Java double text: 12345 becomes "12345.0" and
            // 8901234567890 becomes "8.90123456789E12", so they will not match barcodes stored as
            // plain digits and will be saved in that form.
            String barCode = getCellValue(row.getCell(barCodeIndex));
            String productCode = getCellValue(row.getCell(productCodeIndex));
            Optional<Products> existingProduct = Optional.empty();

            // Check if the product already exists by barCode or productCode
            if (barCode != null) {
                // Barcode is tried first; product code is consulted only when the barcode finds
                // nothing, so a row whose barcode and code point at two different products updates
                // the one matched by barcode.
                existingProduct = productsRepository.findByBarCodeAndOrganization(barCode, organization);
            }
            if (!existingProduct.isPresent() && productCode != null) {
                existingProduct = productsRepository.findByProductCodeAndOrganization(productCode, organization);
            }
            // If product exists, update it; otherwise, create a new one
            if (existingProduct.isPresent()) {
                // A matched product is overwritten in place and keeps its id and organization.
                product = existingProduct.get();
            } else {
                product.setOrganization(organization);
            }
            // HSN code is stored exactly as read, so a numeric cell gives "3004.0", and it is not
            // run through the digits-only check used by create and update.
            product.setHsnCode(getCellValue(row.getCell(hsnCodeIndex)));
            // Whole-number cells become integers; a fractional or non-numeric value gives null.
            product.setNoUnitInBox(getIntegerValue(row.getCell(noUnitInBoxIndex)));

            // A weight that can be read sets weightStatus true; a blank or unreadable weight sets
            // it false and leaves any earlier weight value untouched.
            Double weightValue = getCellValueAsDouble(row.getCell(weightIndex));
            if (weightValue != null) {
                // Set weightStatus to true and save the weight value
                product.setWeightStatus(true);
                product.setWeight(weightValue);
            } else {
                // Set weightStatus to false if there's no weight data
                product.setWeightStatus(false);
            }
            // Prices come from the cell's text form, so a numeric 99.5 becomes 99.5 and unreadable
            // text becomes null.
            product.setSpPerUnit(getBigDecimalValue(row.getCell(spPerUnitIndex)));
            product.setProductCode(productCode);
            product.setProductName(getCellValue(row.getCell(productNameIndex)));
            product.setBarCode(barCode);
            product.setProductDescription(getCellValue(row.getCell(productDescriptionIndex)));
            product.setSellingPrice(getBigDecimalValue(row.getCell(sellingPriceIndex)));
            // Only a boolean true cell or the text "true" in any letter case gives true;
            // everything else, including blanks, gives false.
            product.setSpInclusiveTax(getBooleanValue(row.getCell(spInclusiveTaxIndex)));
            // An unknown unit name throws from getWeight and stops the import at this row.
            product.setSellingUOM(getWeight(getCellValue(row.getCell(sellingUOMIndex))));
            // Handling brand
            String brandName = getCellValue(row.getCell(brandIndex));
            if (brandName != null && !brandName.isEmpty()) {
                // Brands are matched case-insensitively within the organization; an unknown name
                // creates a new active brand and links the saved instance.
                Optional<Brand> brandOptional = brandRepository.findByOrganizationAndNameIgnoreCase(organization,
                        brandName);
                if (brandOptional.isPresent()) {
                    product.setBrand(brandOptional.get());
                } else {
                    Brand newBrand = new Brand();
                    newBrand.setName(brandName);
                    newBrand.setStatus((short) 1);
                    newBrand.setOrganization(organization);
                    product.setBrand(brandRepository.save(newBrand)); // Save new brand and associate
                }
            }

            product.setSku(getCellValue(row.getCell(skuIndex)));
            product.setStatus((short) 1);

            // Handle store unique names
            String storeUniqueNameData = getCellValue(row.getCell(storeUniqueNameIndex));
            if (storeUniqueNameData != null && !storeUniqueNameData.isEmpty()) {
                // Parentheses are stripped and names are split on commas, then each trimmed name
                // is looked up case-insensitively among the organization's stores; names that
                // match nothing are skipped.
                storeUniqueNameData = storeUniqueNameData.replace("(", "").replace(")", "");
                String[] storeNamesArray = storeUniqueNameData.split(",");
                List<OrganizationStore> storeList = new ArrayList<>();
                for (String storeName : storeNamesArray) {
                    storeName = storeName.trim();
                    if (!storeName.isEmpty()) {
                        OrganizationStore existingStore = organizationStoreRepository
                                .findByOrganizationAndStoreUniqueNameIgnoreCase(organization, storeName);
                        if (existingStore != null) {
                            storeList.add(existingStore);
                        }
                    }
                }
            }

            // Handling categories
            String categoriesData = getCellValue(row.getCell(categoryIndex));
            if (categoriesData != null && !categoriesData.isEmpty()) {
                // Same format as stores: "(Tea, Snacks)" becomes "Tea" and "Snacks". Each one is
                // looked up by exact name through findByOrganizationAndName, and missing ones are
                // created as active categories labelled "category".
                categoriesData = categoriesData.replace("(", "").replace(")", "");
                String[] categoriesArray = categoriesData.split(",");
                List<CategoryManager> categoryList = new ArrayList<>();
                for (String categoryName : categoriesArray) {
                    categoryName = categoryName.trim();
                    if (!categoryName.isEmpty()) {
                        Optional<CategoryManager> categoryOptional = categoryManagerRepository
                                .findByOrganizationAndName(organization, categoryName);
                        if (categoryOptional.isPresent()) {
                            categoryList.add(categoryOptional.get());
                        } else {
                            CategoryManager newCategory = new CategoryManager();
                            newCategory.setName(categoryName);
                            newCategory.setLabel("category");
                            newCategory.setStatus((short) 1);
                            newCategory.setOrganization(organization);
                            categoryList.add(categoryManagerRepository.save(newCategory));
                        }
                    }
                }
                // The category list replaces the product's categories only when the cell is not
                // empty; a blank cell keeps the existing ones.
                product.setCategories(categoryList);
            }
            // Imported products are always saved as simple, non-configurable products.
            product.setConfigure(false);
            // Quantity defaults to 0 whenever it cannot be read: "12" gives 12, while "12.0" as
            // text or 2.5 as a number gives null and therefore 0.
            Integer availableQty = getIntegerValue(row.getCell(availableQtyIndex));
            if(availableQty==null){
                availableQty =0;
            }
            product.setQuantity(availableQty);
            // Each row is saved on its own, so a failure later on leaves the earlier rows already
            // written by these calls.
            Products savedProduct = productsRepository.save(product);
            if (savedProduct.getProductAttributes() != null && !savedProduct.getProductAttributes().isEmpty()) {
                Integer attributeQty = availableQty;
            }
        }
        return "Products imported successfully!";
    }

    /**
     * Parses attribute groups written as "(Color:Red,price:120),(Color:Blue)" into
     * ProductAttribute objects for the product; the example gives two attributes, one with the
     * value Color=Red and price 120 and one with Color=Blue and no price. Pairs that do not split
     * into exactly two parts on ":" are skipped, and a price that is not a number throws
     * NumberFormatException.
     */
    private List<ProductAttribute> parseAttributes(String attributesData, Products product) {
        List<ProductAttribute> attributes = new ArrayList<>();
        if (attributesData != null && !attributesData.isEmpty()) {
            // Splitting on "),(" separates the groups, and the outer parentheses left on the first
            // and last group are removed next.
            String[] attributeGroups = attributesData.split("\\),\\(");
            for (String group : attributeGroups) {
                group = group.replace("(", "").replace(")", "");
                ProductAttribute productAttribute = new ProductAttribute();
                String[] keyValuePairs = group.split(",");
                List<AttributeValue> attributeValues = new ArrayList<>();
                for (String pair : keyValuePairs) {
                    String[] keyValue = pair.split(":");
                    if (keyValue.length == 2) {
                        String key = keyValue[0].trim();
                        String value = keyValue[1].trim();
                        // The key "price", in any letter case, sets the attribute price instead of
                        // becoming a name/value pair.
                        if (key.equalsIgnoreCase("price")) {
                            productAttribute.setPrice(new BigDecimal(value));
                        } else {
                            attributeValues.add(new AttributeValue(key, value));
                        }
                    }
                }
                productAttribute.setAttribute(attributeValues);
                productAttribute.setProduct(product);
                attributes.add(productAttribute);
            }
        }
        return attributes;
    }

    /**
     * Returns a cell's content as text, or null for a missing, blank, formula or error cell. Text
     * is trimmed; numbers go through String.valueOf(double), so 5 becomes "5.0"; booleans become
     * "true" or "false".
     */
    private String getCellValue(Cell cell) {

        if (cell == null || cell.getCellType() == CellType.BLANK) {
            return null;
        }
        return switch (cell.getCellType()) {
            case STRING -> cell.getStringCellValue().trim();
            case NUMERIC -> String.valueOf(cell.getNumericCellValue());
            case BOOLEAN -> String.valueOf(cell.getBooleanCellValue());
            default -> null;
        };
    }

    /**
     * Parses the text form from getCellValue: "5.0" gives 5.0 and "1.0E7" gives 1.0E+7; null,
     * empty or unparsable text gives null.
     */
    private BigDecimal getBigDecimalValue(Cell cell) {
        String value = getCellValue(cell);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Reads a whole number from a numeric or text cell and gives null for anything else. Numeric
     * 3.0 gives 3, 3.5 gives null, and text "3" gives 3 while "3.0" gives null; numbers past the
     * int range are clamped by the cast, so 3e9 becomes 2147483647.
     */
    private Integer getIntegerValue(Cell cell) {
        if (cell == null || cell.getCellType() == CellType.BLANK) {
            return null;
        }
        try {
            if (cell.getCellType() == CellType.NUMERIC) {
                double numericValue = cell.getNumericCellValue();
                if (numericValue == Math.floor(numericValue)) {
                    return (int) numericValue;
                }
                return null;
            } else if (cell.getCellType() == CellType.STRING) {
                String value = cell.getStringCellValue().trim();
                return Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /**
     * Never returns null: a missing cell, a number or unrecognised text all give false, and text
     * must be exactly "true" in any case, with no surrounding spaces, to give true.
     */
    private Boolean getBooleanValue(Cell cell) {
        if (cell == null) {
            return false;
        }
        if (cell.getCellType() == CellType.BOOLEAN) {
            return cell.getBooleanCellValue();
        } else if (cell.getCellType() == CellType.STRING) {
            return Boolean.parseBoolean(cell.getStringCellValue());
        }
        return false;
    }

    /**
     * Reads a short, giving 0 for missing, unparsable or other cells. The numeric cast truncates
     * toward zero and then wraps, so 7.9 gives 7 and 40000 gives -25536.
     */
    private Short getShortValue(Cell cell) {
        if (cell == null) {
            return 0;
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            return (short) cell.getNumericCellValue();
        } else if (cell.getCellType() == CellType.STRING) {
            try {
                return Short.parseShort(cell.getStringCellValue());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Reads a double from a text or numeric cell and gives null for anything else, including blank
     * or unparsable cells; text "2.5" gives 2.5.
     */
    private Double getCellValueAsDouble(Cell cell) {
        if (cell == null) {
            return null;
        }
        switch (cell.getCellType()) {
            case STRING:
                try {
                    return Double.valueOf(cell.getStringCellValue());
                } catch (NumberFormatException e) {
                    return null;
                }
            case NUMERIC:
                return cell.getNumericCellValue();
            default:
                return null;
        }
    }

    /**
     * Counts products in three buckets (total, active, inactive), filling only the buckets the
     * filter asks for and leaving the others at zero. Filters are "all", "active" or "inactive" in
     * any case; anything else throws IllegalArgumentException. Which repository counts are used
     * depends on whether the first role is a store role, then on the organization's manufacture
     * flag.
     */
    @Override
    public ProductCountsDTO getProductCountsByOrganization(String statusFilter) {
        PlatformUser user = getAuthenticatedUser();
        Organization organizationKeyId = user.getOrganization();

        // The first role decides the branch; a user with no roles makes get(0) throw.
        String roleName = user.getRoles().get(0).getRoleName();

        // Default values
        long totalProducts = 0;
        long activeProducts = 0;
        long inactiveProducts = 0;

        if (roleName.equalsIgnoreCase("Store Manager") || roleName.equalsIgnoreCase("Store Operation")) {
            if ("all".equalsIgnoreCase(statusFilter)) {
                // For store roles with "all", the three counts use the key ids of the user's
                // assigned stores.
                List<Integer> storeKeyId1 = user.getOrganizationStore().stream().map(OrganizationStore::getStoreKeyId).toList();
                totalProducts = productsRepository.countProductsByStoreKeyAndStatus(storeKeyId1);
                activeProducts = productsRepository.countActiveProductsByStoreKey(storeKeyId1);
                inactiveProducts = productsRepository.countInactiveProductsByStoreKey(storeKeyId1);
            } else if ("active".equalsIgnoreCase(statusFilter)) {
                // Count active products among all products
                List<Products> productsList = productsRepository.findAll();

                // For store roles, the "active" and "inactive" filters count products with status
                // 1 or 0 across every row returned by productsRepository.findAll().
                activeProducts = productsList.stream().filter(f -> f.getStatus().equals((short) 1)).count();
            } else if ("inactive".equalsIgnoreCase(statusFilter)) {
                // Count inactive products among all products
                List<Products> productsList = productsRepository.findAll();
                inactiveProducts = productsList.stream().filter(f -> f.getStatus().equals((short) 0)).count();
            } else {
                throw new IllegalArgumentException("Invalid status filter. Use 'all', 'active', or 'inactive'.");
            }
        } else {
            // Organizations without the manufacture flag count only products they own, with "all"
            // leaving out the soft-deleted status -1.
            if (!user.getOrganization().isManufactureAction()) {
                // Count based on filter
                if ("all".equalsIgnoreCase(statusFilter)) {
                    // Count all except status=-1
                    totalProducts = productsRepository.countByOrganizationAndStatusNot(organizationKeyId, (short) -1);
                    // Active is status 1 and inactive is status 0; soft-deleted products (-1) fall
                    // in neither.
                    activeProducts = productsRepository.countByOrganizationAndStatus(organizationKeyId, (short) 1); // Active count
                    inactiveProducts = productsRepository.countByOrganizationAndStatus(organizationKeyId, (short) 0); // Inactive count
                } else if ("active".equalsIgnoreCase(statusFilter)) {
                    // Count only active products for the organization
                    activeProducts = productsRepository.countByOrganizationAndStatus(organizationKeyId, (short) 1);
                } else if ("inactive".equalsIgnoreCase(statusFilter)) {
                    // Count only inactive products for the organization
                    inactiveProducts = productsRepository.countByOrganizationAndStatus(organizationKeyId, (short) 0); // Inactive count
                } else {
                    throw new IllegalArgumentException("Invalid status filter. Use 'all', 'active', or 'inactive'.");
                }
            } else {
                // Count based on filter
                if ("all".equalsIgnoreCase(statusFilter)) {
                    // Count all except status=-1
                    totalProducts = productsRepository.countByOrganizationMerchantAndStatusNot(organizationKeyId.getOrganizationKeyId(), (short) -1);
                    // Manufacture organizations use merchant-based counts keyed by the
                    // organization's id instead of the owned-product counts.
                    activeProducts = productsRepository.countByOrganizationMerchantAndStatus(organizationKeyId.getOrganizationKeyId(), (short) 1); // Active count
                    inactiveProducts = productsRepository.countByOrganizationMerchantAndStatus(organizationKeyId.getOrganizationKeyId(), (short) 0); // Inactive count
                } else if ("active".equalsIgnoreCase(statusFilter)) {
                    // Count only active products for the organization
                    activeProducts = productsRepository.countByOrganizationMerchantAndStatus(organizationKeyId.getOrganizationKeyId(), (short) 1);
                } else if ("inactive".equalsIgnoreCase(statusFilter)) {
                    // Count only inactive products for the organization
                    inactiveProducts = productsRepository.countByOrganizationMerchantAndStatus(organizationKeyId.getOrganizationKeyId(), (short) 0); // Inactive count
                } else {
                    throw new IllegalArgumentException("Invalid status filter. Use 'all', 'active', or 'inactive'.");
                }
            }
        }

        ProductCountsDTO productCountsDTO = new ProductCountsDTO();
        productCountsDTO.setTotalProducts(totalProducts);
        productCountsDTO.setActiveProducts(activeProducts);
        productCountsDTO.setInactiveProducts(inactiveProducts);

        return productCountsDTO;
    }



    /**
     * Sets a product, or only some of its store links, to status 1 for "Enable" or 0 for
     * "Disable"; any other action throws IllegalArgumentException. Owners without the manufacture
     * flag change the product and their stores' links, a manufacture organization changes the
     * product only if it owns it plus its merchant links, and store roles change only links for
     * their own stores. Branches other than the owner's refuse to act on a product whose status is
     * 0. The product is saved and returned through convertToDTO.
     */
    @Override
    public ProductDTO updateProductStatus(Long id, String action) {
        // Despite the variable name, this is the product being switched on or off.
        Products existingOrganizationStore = productsRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Organization store not found with id " + id));
        PlatformUser authenticatedUser = getAuthenticatedUser();
        String roleName = authenticatedUser.getRoles().get(0).getRoleName();
        short status;
        // The two action branches are identical apart from the status value they write.
        if ("Enable".equalsIgnoreCase(action)) {
            status = 1;
            // Owner without the manufacture flag and with a non-store role: the product itself
            // changes, and so does its link to each of the organization's non-deleted stores.
            if (!authenticatedUser.getOrganization().isManufactureAction() && !(roleName.equalsIgnoreCase("Store Manager") || roleName.equalsIgnoreCase("Store Operation"))) {
                existingOrganizationStore.setStatus(status);
                existingOrganizationStore.setModifiedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
                existingOrganizationStore.setModifiedOn(new Date());
                List<OrganizationStore> organizationStores = organizationStoreRepository.findByOrganizationOrganizationKeyIdAndStatusNot(authenticatedUser.getOrganization().getOrganizationKeyId(), (short) -1);
                for (OrganizationStore organizationStore : organizationStores) {
                    // Stores with no link to this product are skipped rather than having a link
                    // created.
                    Optional<OrganizationStoreEntity> products = organizationStoreEntityRepository.findByStoreAndProducts(organizationStore, existingOrganizationStore);
                    if (products.isPresent()) {
                        OrganizationStoreEntity organizationStoreEntity = products.get();
                        organizationStoreEntity.setStatus(status);
                        organizationStoreEntityRepository.save(organizationStoreEntity);
                    }
                }
            } else {
                if (!authenticatedUser.getOrganization().isManufactureAction()) {
                    // Store staff cannot change a product the owner has set to 0; only the links
                    // returned for their own store ids change, and the product row keeps its
                    // status.
                    if (existingOrganizationStore.getStatus() == (short) 0) {
                        throw new ResourceNotFoundException("Product has been deactivated by the organization owner.");
                    }
                    Set<Integer> allowedStoreIds = authenticatedUser.getOrganizationStore()
                            .stream()
                            .map(OrganizationStore::getStoreKeyId)
                            .collect(Collectors.toSet());
                    List<OrganizationStoreEntity> storeEntities = organizationStoreEntityRepository.findActiveStoresForInactivationForstaff(
                            existingOrganizationStore, allowedStoreIds);
                    storeEntities.forEach(se -> {
                        se.setStatus(status);
                        organizationStoreEntityRepository.save(se);
                    });
                } else {
                    if (authenticatedUser.getOrganization().isManufactureAction() && !roleName.equalsIgnoreCase("Store Manager") && !roleName.equalsIgnoreCase("Store Operation")) {
                        // A manufacture organization changes the product's own status only when it
                        // owns the product; for another organization's product it may act only
                        // while that product is not at 0.
                        if (existingOrganizationStore.getOrganization().getOrganizationKeyId().equals(authenticatedUser.getOrganization().getOrganizationKeyId())) {
                            existingOrganizationStore.setStatus(status);
                            existingOrganizationStore.setModifiedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
                            existingOrganizationStore.setModifiedOn(new Date());
                        } else {
                            if (existingOrganizationStore.getStatus() == (short) 0) {
                                throw new ResourceNotFoundException("Product has been deactivated by the organization owner.");
                            }
                        }
                        List<OrganizationStoreEntity> organizationStoreEntities = organizationStoreEntityRepository.findByProducts(existingOrganizationStore);
                        // Only links whose merchantId is the caller's organization change, so
                        // other merchants' links keep their status.
                        List<OrganizationStoreEntity> storeEntities = organizationStoreEntities.stream().filter(f -> f.getMerchantId() != null && f.getMerchantId().getOrganizationKeyId().equals(authenticatedUser.getOrganization().getOrganizationKeyId())).toList();
                        storeEntities.forEach(se -> {
                            se.setStatus(status);
                            organizationStoreEntityRepository.save(se);
                        });
                    } else {
                        // Store roles in a manufacture organization are refused while the product
                        // is at 0 and otherwise change only the links the repository returns for
                        // their organization and store ids.
                        if (existingOrganizationStore.getStatus() == (short) 0) {
                            throw new ResourceNotFoundException("Product has been deactivated by the organization owner.");
                        }
                        Set<Integer> allowedStoreIds = authenticatedUser.getOrganizationStore()
                                .stream()
                                .map(OrganizationStore::getStoreKeyId)
                                .collect(Collectors.toSet());
                        List<OrganizationStoreEntity> storeEntities = organizationStoreEntityRepository.findActiveStoresForInactivation(
                                existingOrganizationStore, authenticatedUser.getOrganization(), allowedStoreIds);
                        storeEntities.forEach(se -> {
                            se.setStatus(status);
                            organizationStoreEntityRepository.save(se);
                        });
                    }
                }
            }
        } else if ("Disable".equalsIgnoreCase(action)) {
            status = 0;
            if (!authenticatedUser.getOrganization().isManufactureAction() && !(roleName.equalsIgnoreCase("Store Manager") || roleName.equalsIgnoreCase("Store Operation"))) {
                existingOrganizationStore.setStatus(status);
                existingOrganizationStore.setModifiedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
                existingOrganizationStore.setModifiedOn(new Date());
                List<OrganizationStore> organizationStores = organizationStoreRepository.findByOrganizationOrganizationKeyIdAndStatusNot(authenticatedUser.getOrganization().getOrganizationKeyId(), (short) -1);
                for (OrganizationStore organizationStore : organizationStores) {
                    Optional<OrganizationStoreEntity> products = organizationStoreEntityRepository.findByStoreAndProducts(organizationStore, existingOrganizationStore);
                    if (products.isPresent()) {
                        OrganizationStoreEntity organizationStoreEntity = products.get();
                        organizationStoreEntity.setStatus(status);
                        organizationStoreEntityRepository.save(organizationStoreEntity);
                    }
                }
            } else {
                if (!authenticatedUser.getOrganization().isManufactureAction()) {
                    if (existingOrganizationStore.getStatus() == (short) 0) {
                        throw new ResourceNotFoundException("Product has been deactivated by the organization owner.");
                    }
                    Set<Integer> allowedStoreIds = authenticatedUser.getOrganizationStore()
                            .stream()
                            .map(OrganizationStore::getStoreKeyId)
                            .collect(Collectors.toSet());
                    List<OrganizationStoreEntity> storeEntities = organizationStoreEntityRepository.findActiveStoresForInactivationForstaff(
                            existingOrganizationStore, allowedStoreIds);
                    storeEntities.forEach(se -> {
                        se.setStatus(status);
                        organizationStoreEntityRepository.save(se);
                    });
                } else {
                    if (authenticatedUser.getOrganization().isManufactureAction() && !roleName.equalsIgnoreCase("Store Manager") && !roleName.equalsIgnoreCase("Store Operation")) {
                        if (existingOrganizationStore.getOrganization().getOrganizationKeyId().equals(authenticatedUser.getOrganization().getOrganizationKeyId())) {
                            existingOrganizationStore.setStatus(status);
                            existingOrganizationStore.setModifiedBy(Math.toIntExact(authenticatedUser.getPUserKeyId()));
                            existingOrganizationStore.setModifiedOn(new Date());
                        } else {
                            if (existingOrganizationStore.getStatus() == (short) 0) {
                                throw new ResourceNotFoundException("Product has been deactivated by the organization owner.");
                            }
                        }
                        List<OrganizationStoreEntity> organizationStoreEntities = organizationStoreEntityRepository.findByProducts(existingOrganizationStore);
                        List<OrganizationStoreEntity> storeEntities = organizationStoreEntities.stream().filter(f -> f.getMerchantId() != null && f.getMerchantId().getOrganizationKeyId().equals(authenticatedUser.getOrganization().getOrganizationKeyId())).toList();
                        storeEntities.forEach(se -> {
                            se.setStatus(status);
                            organizationStoreEntityRepository.save(se);
                        });
                    } else {
                        if (existingOrganizationStore.getStatus() == (short) 0) {
                            throw new ResourceNotFoundException("Product has been deactivated by the organization owner.");
                        }
                        Set<Integer> allowedStoreIds = authenticatedUser.getOrganizationStore()
                                .stream()
                                .map(OrganizationStore::getStoreKeyId)
                                .collect(Collectors.toSet());
                        List<OrganizationStoreEntity> storeEntities = organizationStoreEntityRepository.findActiveStoresForInactivation(
                                existingOrganizationStore, authenticatedUser.getOrganization(), allowedStoreIds);
                        storeEntities.forEach(se -> {
                            se.setStatus(status);
                            organizationStoreEntityRepository.save(se);
                        });
                    }
                }
            }
        } else {
            throw new IllegalArgumentException("Invalid action: " + action);
        }
        // The product is saved even on paths that changed only links, which refreshes its row
        // without altering its status.
        Products updatedOrganizationStore = productsRepository.save(existingOrganizationStore);
        // The result goes through convertToDTO, so the status shown is the role-specific resolved
        // status, not necessarily the value just written.
        return convertToDTO(updatedOrganizationStore);
    }



    /**
     * Lists every product owned by the caller's organization except soft-deleted ones, converted
     * by convertToDTO, without paging and without merchant-linked products from other
     * organizations.
     */
    @Override
    public List<ProductDTO> getProductForStore() {
        PlatformUser authenticatedUser = getAuthenticatedUser();
        // Soft-deleted products are filtered in memory after loading all of the organization's
        // products, and each remaining product costs a stock query during conversion.
        return productsRepository.findByOrganization(authenticatedUser.getOrganization()).stream().filter(f -> !f.getStatus().equals((short) -1)).map(this::convertToDTO).collect(Collectors.toList());
    }

}
