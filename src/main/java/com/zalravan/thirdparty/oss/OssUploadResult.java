/*
 * Holds the result of one upload: the stored object name, the caller's original name, the key
 * prefix it went under, and its public address.
 */
package com.zalravan.thirdparty.oss;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class OssUploadResult implements Serializable {
    private static final long serialVersionUID = 6111809891647914624L;

    private String objectName;
    private String originalName;
    private String extensionPath;
    private String uploadUrl;
}
