/*
 * Exposes the knowledge-base open API under /kb-open-api, where knowledge bases, their file
 * categories (dcg) and files are added, deleted, updated, read and listed, alongside recall, OCR,
 * merge and lookup calls. Most handlers pass their input straight to KbOpenApiService and wrap the
 * result in a DataResponseBody with SUCCESS and 操作成功. recall, recallByDcg and the list lookups
 * return the service result bare. getFileByBizId goes to IKmFileService instead. fileLoad alone
 * reads the disk, streaming a file that must resolve inside the upload folder.
 */
package com.nordero.lkb.controller;

import com.alibaba.fastjson.JSONObject;
import com.nordero.lkb.common.DataResponseBody;
import com.nordero.lkb.common.ResponseCode;
import com.nordero.lkb.dto.KmBizFileDTO;
import com.nordero.lkb.entity.KmFile;
import com.nordero.lkb.entity.KmFileDcg;
import com.nordero.lkb.entity.KmKnowledge;
import com.nordero.lkb.service.IKmFileService;
import com.nordero.lkb.service.KbOpenApiService;
import com.nordero.lkb.service.impl.KbOpenApiServiceImpl;
import com.nordero.lkb.util.MimeTypesUtils;
import com.nordero.lkb.vo.KmBizFileVO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Resource;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/kb-open-api")
public class KbOpenApiController {

    @Autowired
    private KbOpenApiService kbOpenApiService;

    /**
     * Used only by getFileByBizId; every other route goes through kbOpenApiService.
     */
    @Resource
    private IKmFileService kmFileService;

    /**
     * Upload folder setting, default uploads; resolveFile turns it into the base directory through
     * KbOpenApiServiceImpl.getUploadBasePath.
     */
    @Value("${uploadPath:uploads}")
    private String uploadPath;

    /**
     * Copies the stream to the response body in 1024-byte chunks, then flushes and closes the
     * response stream. The input stream is left open for the caller to close. Errors are printed
     * and not rethrown, so a caller cannot tell a broken copy from a complete one.
     */
    public static void writeStreamToResponse(HttpServletResponse resp, InputStream inputStream) {
        ServletOutputStream os = null;
        try {
            os = resp.getOutputStream();
            int len = 0;
            byte[] b = new byte[1024];
            while ((len = inputStream.read(b)) != -1) {
                os.write(b, 0, len);
            }
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @PostMapping("/v1/kb/add")
    public DataResponseBody<?> addKb(@RequestBody KmKnowledge kmKnowledge) {
        // The code is always SUCCESS; whatever the service returns rides unchanged in the data
        // field, and the same holds for each wrapped handler below.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kbOpenApiService.addKb(kmKnowledge));
    }

    @DeleteMapping("/v1/kb/delete")
    public DataResponseBody<?> deleteKb(@RequestParam String bizId) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kbOpenApiService.deleteKb(bizId));
    }

    @PutMapping("/v1/kb/update")
    public DataResponseBody<?> updateKb(@RequestBody KmKnowledge kmKnowledge) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", kbOpenApiService.updateKb(kmKnowledge));
    }

    @GetMapping("/v1/kb/detail")
    public DataResponseBody<?> kbDetail(@RequestParam String id) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.kbDetail(id));
    }

    @PostMapping("/v1/kb/list")
    public DataResponseBody<?> kbList(@RequestBody KmKnowledge kmKnowledge) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.kbList(kmKnowledge));
    }

    @PostMapping("/v1/dcg/add")
    public DataResponseBody<?> addDcg(@RequestBody KmFileDcg kmFileDcg) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.addDcg(kmFileDcg));
    }

    @DeleteMapping("/v1/dcg/delete")
    public DataResponseBody<?> deleteDcg(@RequestParam String bizId, @RequestParam String id) {
        // Both the owning bizId and the category id are required query parameters, and a request
        // missing either is rejected before the service is reached.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.deleteDcg(bizId, id));
    }

    @PutMapping("/v1/dcg/update")
    public DataResponseBody<?> updateDcg(@RequestBody KmFileDcg kmFileDcg) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.updateDcg(kmFileDcg));
    }

    @GetMapping("/v1/dcg/detail")
    public DataResponseBody<?> dcgDetail(@RequestParam String id) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.dcgDetail(id));
    }

    @PostMapping("/v1/dcg/list")
    public DataResponseBody<?> dcgList(@RequestBody KmFileDcg kmFileDcg) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.dcgList(kmFileDcg));
    }

    @PostMapping("/v1/file/upload")
    public DataResponseBody<?> uploadFile(
                                          @RequestPart("files") List<MultipartFile> files,
                                          @RequestParam("bizId") String bizId,
                                          @RequestParam("fileDcgId")  String fileDcgId,
                                          Optional<String> fileName
                                          ) {
        // fileName is an optional request parameter; when absent the service receives an empty
        // string, not null.
        String fileNameNew = fileName.orElse("");
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.uploadFile(files,bizId, fileDcgId, fileNameNew));
    }

    @DeleteMapping("/v1/file/delete")
    public DataResponseBody<?> deleteFile(@RequestParam String bizId, @RequestParam String id) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.deleteFile(bizId, id));
    }

    @DeleteMapping("/v1/file/deleteBatch")
    public DataResponseBody<?> deleteBatchFile(@RequestParam String bizId, @RequestParam String ids) {
        // ids arrives as one string; splitting it into single ids is left to the service.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.deleteBatchFile(bizId, ids));
    }

    @PutMapping("/v1/file/update")
    public DataResponseBody<?> updateFile(@RequestBody KmFile kmFile) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.updateFile(kmFile));
    }

    @GetMapping("/v1/file/detail")
    public DataResponseBody<?> fileDetail(@RequestParam String id) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.fileDetail(id));
    }

    @PostMapping("/v1/file/list")
    public DataResponseBody<?> fileList(@RequestBody KmFile kmFile) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.fileList(kmFile));
    }

    @PostMapping("/v1/file/pageList")
    public DataResponseBody<?> filePageList(@RequestBody  KmFile kmFile) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.filePageList(kmFile));
    }

    @PostMapping("/recall")
    public JSONObject recall(@RequestBody Map<String, Object> params) {
        // Returns the service's JSONObject bare, with no DataResponseBody wrapper, so recall and
        // recallByDcg callers read a different response shape than the CRUD endpoints.
        return kbOpenApiService.recall(params);
    }

    @PostMapping("/recallByDcg")
    public JSONObject recallByDcg(@RequestBody Map<String, Object> params) {
        return kbOpenApiService.recallByDcg(params);
    }

    @PostMapping("/getOcrById")
    public DataResponseBody<?> getOcrById(@RequestBody Map<String, Object> params) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.getOcrById(params));
    }

    @PostMapping("/getDcgByBizId")
    public  List<KmFileDcg> getDcgByBizId(@RequestBody Map<String, Object> params) {
        // Like the lookups below, returns the list bare, serialized as a JSON array.
        return kbOpenApiService.getDcgByBizId(params);
    }

    @PostMapping("/getFileByDcgId")
    public List<KmFile> getFileByDcgId(@RequestBody Map<String, Object> params) {
        return kbOpenApiService.getFileByDcgId(params);
    }

    @PostMapping("/getFileCountByBizIds")
    public List<Map<String, Object>> getFileCountByBizIds(@RequestBody List<String> ids) {
        return kbOpenApiService.getFileCountByBizIds(ids);
    }

    @GetMapping("/getFileByBizId")
    public List<KmBizFileVO> getFileByBizId(@RequestParam String bizId) {
        // Only bizId is set on the DTO, so pageBizFileList runs with every other filter left
        // unset.
        KmBizFileDTO dto = new KmBizFileDTO();
        dto.setBizId(bizId);
        return kmFileService.pageBizFileList(dto);
    }

    @PostMapping("/mergeFiles")
    public DataResponseBody<?> mergeFiles(@RequestBody Map<String, Object> params) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.mergeFiles(params));
    }

    @PostMapping("/changeDcg")
    public DataResponseBody<?> changeDcg(@RequestBody KmFile kmFile) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.changeDcg(kmFile));
    }

    @PostMapping("/getFilesByBizId")
    public DataResponseBody<?> getFilesByBizId(@RequestBody  Map<String, Object> params) {
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功",kbOpenApiService.getFilesByBizId(params));
    }

    /**
     * Streams a file under the upload folder as a download. A path outside it, a missing file or a
     * directory gives 404. Any other exception gives 500.
     */
    @GetMapping("/fileLoad")
    public void fileLoad(HttpServletRequest request,
                         HttpServletResponse response,
                         @RequestParam("filePath") String filePath) {
        try {
            // The request parameter is already decoded once, so a '+' or '%' in a name stays as is.
            // Backslashes become slashes so Windows paths such as C:\data\a.png match the
            // drive-letter check in resolveFile.
            String path = filePath.replace("\\", "/");
            // A null result means the path fell outside the upload folder; it is answered with 404
            // just like a missing file or a directory.
            File file = resolveFile(path);
            if (file == null || !file.exists() || !file.isFile()) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // try-with-resources closes the file stream, which writeStreamToResponse leaves open.
            try (InputStream in = Files.newInputStream(file.toPath())) {
                // 自动设置 Content-Type
                response.setContentType(MimeTypesUtils.getContentType(path));
                // 文件名 UTF-8 编码，处理空格
                String fileName = file.getName();
                // URLEncoder turns spaces into '+', which filename* would show literally, so they
                // become %20: my file.pdf is sent as my%20file.pdf.
                String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()).replaceAll("\\+", "%20");
                // 添加 Content-Disposition 头，诱导文件下载
                response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''" + encodedFileName);
                // 31536000 seconds is one year, so clients may reuse the download without asking
                // again.
                response.setHeader("Cache-Control", "max-age=31536000");
                // Copy failures are swallowed inside writeStreamToResponse, so they never reach
                // the 500 branch below.
                writeStreamToResponse(response, in);
            }
        } catch (Exception e) {
            // If the body has already started, the response may be committed and this status no
            // longer reaches the client.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            e.printStackTrace();
        }
    }

    /**
     * Returns the normalized absolute target, or null when it lies outside the upload folder. Only
     * drive-letter paths count as absolute. Anything else, including a leading '/', is joined onto
     * the base.
     */
    private File resolveFile(String path) throws IOException {
        // Repeats the separator conversion so the method gives the same result when called with
        // raw input.
        path = path.replace("\\", "/");
        String basePath = KbOpenApiServiceImpl.getUploadBasePath(uploadPath);
        // The base is normalized too, so the prefix test below compares two paths in the same
        // form.
        Path base = Paths.get(basePath).toAbsolutePath().normalize();
        Path target;
        // 判断是否为绝对路径
        if (path.matches("^[a-zA-Z]:/.*")) {
            target = Paths.get(path).toAbsolutePath().normalize(); // 绝对路径
        } else {
            // Example with base /srv/uploads: a/b.png gives /srv/uploads/a/b.png, /etc/x gives
            // /srv/uploads/etc/x, and ../x normalizes to /srv/x.
            target = Paths.get(basePath, path).toAbsolutePath().normalize(); // 自动处理本地路径分隔符
        }
        // Path.startsWith compares whole name elements, so /srv/uploads2/f fails for base
        // /srv/uploads, and the ../x case above returns null.
        if (!target.startsWith(base)) {
            return null;
        }
        return target.toFile();
    }
}
