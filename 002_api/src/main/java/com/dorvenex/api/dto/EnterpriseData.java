/*
 * Holds a member count and amount total; either boxed field may be null.
 */
package com.dorvenex.api.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class EnterpriseData {
  Integer totalMember;
  Double totalAmount;
}
