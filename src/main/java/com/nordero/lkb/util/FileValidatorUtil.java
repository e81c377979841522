/*
 * Checks that uploaded bytes really parse as the type their suffix claims. isValidFile picks a
 * parser by lower-cased suffix and feeds it one in-memory stream. Each helper returns false on a
 * parse failure instead of throwing.
 */
package com.nordero.lkb.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

/**
 * @ClassName FileValidatorUtil
 * @Description 文件内容校验工具类，根据后缀名校验文件内容是否有效
 */
public class FileValidatorUtil {
    
    /**
     * 验证文件是否有效
     *
     * @param fileBytes 文件字节数组
     * @param fileSuffix 文件后缀
     * @return 文件是否有效
     */
    public static boolean isValidFile(byte[] fileBytes, String fileSuffix) {
        if (fileBytes == null || fileBytes.length == 0) {
            return false;
        }
        // The suffix is compared without a dot, so "pdf" is checked but ".pdf" falls through to
        // the default and passes.
        fileSuffix = fileSuffix != null ? fileSuffix.toLowerCase() : "";
        try (ByteArrayInputStream bais = new ByteArrayInputStream(fileBytes)) {
            switch (fileSuffix) {
                case "pdf":
                    return isValidPdf(bais);
                case "doc":
                    return isValidDoc(bais);
                case "docx":
                    return isValidDocx(bais);
                case "png":
                case "jpg":
                case "jpeg":
                case "bmp":
                    return isValidImage(bais);
                default:
                    // 其他类型暂不校验，默认返回true
                    return true;
            }
        } catch (Exception e) {
            // Any exception, including runtime ones from the parsers, makes the file invalid.
            return false;
        }
    }
    
    private static boolean isValidPdf(InputStream inputStream) {
        try (PDDocument doc = PDDocument.load(inputStream)) {
            // A PDF that loads but has no pages is rejected.
            return doc.getNumberOfPages() > 0;
        } catch (IOException e) {
            return false;
        }
    }
    
    private static boolean isValidDoc(InputStream inputStream) {
        try {
            HWPFDocument doc = new HWPFDocument(inputStream);
            // A DOC whose extracted text is empty counts as invalid.
            return doc.getText().length() > 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    private static boolean isValidDocx(InputStream inputStream) {
        try {
            XWPFDocument doc = new XWPFDocument(inputStream);
            // A DOCX with no paragraphs counts as invalid.
            return doc.getParagraphs().size() > 0;
        } catch (Exception e) {
            return false;
        }
    }
    
    private static boolean isValidImage(InputStream inputStream) {
        try {
            BufferedImage img = ImageIO.read(inputStream);
            // ImageIO.read returns null when no installed reader recognises the bytes, and that is
            // reported as invalid.
            return img != null && img.getWidth() > 0 && img.getHeight() > 0;
        } catch (IOException e) {
            return false;
        }
    }
}
