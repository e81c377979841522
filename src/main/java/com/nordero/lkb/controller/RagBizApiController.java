package com.nordero.lkb.controller;

import com.alibaba.fastjson.JSONObject;
import com.nordero.lkb.common.DataResponseBody;
import com.nordero.lkb.common.ResponseCode;
import com.nordero.lkb.service.RagBizApiService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * rag业务服务api
 */
@RestController
@RequestMapping("/rag-biz-api")
public class RagBizApiController {
    /**
     * Field injection, unlike the Km controllers, so the field cannot be final and is null if the
     * class is built outside Spring.
     */
    @Autowired
    private RagBizApiService ragBizApiService;

    /**
     * 文本分块
     * @param params
     * @return
     */
    @PostMapping(value = "/chunking")
    public DataResponseBody<?> chunking(@RequestBody Map<String,Object> params){
        // The map is forwarded unchanged. The message reads "查询成功" even though this endpoint
        // chunks text.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "查询成功", ragBizApiService.chunking(params));
    }

    /**
     * 知识检索
     * @param params {"keywords():关键词, "vector":向量检索开关, "vectorSecrets":向量检索密级, "fullText":全文检索, "text":检索文本,
     *                 "caseContent":案情,"evidenceNames":证据名称集合,"caseReasons":案由,"caseTypes":证据类型集合,"applicableLaws":试用法律,"intentFunction":分类}
     * @return
     */
    @PostMapping(value = "/retrieve")
    public DataResponseBody<?> retrieve(@RequestBody Map<String,Object> params){
        // The controller reads none of the documented keys. Their meaning and defaults are decided
        // entirely by RagBizApiService.retrieve.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "查询成功", ragBizApiService.retrieve(params));
    }

    /**
     * 召回算法
     * @param params
     * {
     *     "资料类型": },
     *     "searchKeyword": {},
     *     "searchKeywordSources": [
     *         {
     *             "title": "title",
     *             "provision": "frist",
     *             "file": "sourceFile",
     *             "provision": "source",
     *             "sourceTitle": "sourceTitle"
     *         }
     *     ],
     *     "contentOcrs": [
     *         {
     *             "contentTitle": "frist",
     *             "sourceFile": "sourceFile",
     *             "title": "title",
     *             "sourceTitle": "sourceTitle",
     *             "contentSources": {
     *                 "手机号码": "哈哈",
     *                 "住址": "示栏内容",
     *                 "语音输入条": "嘎嘎嘎",
     *                 "语音输入当前语音录入内容": "哦哦哦"
     *             }
     *         }
     *     ],
     *     "searchTagId2s": [
     *         {
     *             "contentTitle": "frist",
     *             "docTag": "11111",
     *             "sourceFile": "sourceFile"
     *         }
     *     ],
     *     "caseInformation": {
     *         "caseTypeTitles": "主体信息、企业资质",
     *         "caseSum": "咖啡咖啡咖啡咖啡",
     *         "title": "嘎嘎嘎"
     *     }
     *     "dataSecrets": []
     *     "fileSuffix": []
     * }
     * @return
     */
    @PostMapping(value = "/recall")
    public JSONObject recall(@RequestBody Map<String,Object> params){
        // The service's JSONObject is returned as is, without a DataResponseBody wrapper. Clients
        // get no code or message fields from this endpoint.
        return ragBizApiService.recall(params);
    }

    /**
     * 按id召回算法
     * @param params
     * {
     *     "dataRetrievalIds": "11,22,33",
     *     "contentOcrs": [
     *         {
     *             "contentTitle": "frist",
     *             "sourceFile": "sourceFile",
     *             "title": "title",
     *             "sourceTitle": "sourceTitle",
     *             "contentSources": {
     *                 "手机号码": "哈哈",
     *                 "住址": "示栏内容",
     *                 "语音输入条": "嘎嘎嘎",
     *                 "语音输入当前语音录入内容": "哦哦哦"
     *             }
     *         }
     *     ],
     *     "searchTagId2s": [
     *         {
     *             "contentTitle": "frist",
     *             "docTag": "11111",
     *             "sourceFile": "sourceFile"
     *         }
     *     ],
     *     "searchKeywordSources": [
     *         {
     *             "title": "title",
     *             "provision": "frist",
     *             "file": "sourceFile",
     *             "provision": "source",
     *             "sourceTitle": "sourceTitle"
     *         }
     *     ]
     *     "dataSecrets": []
     *     "fileSuffix": []
     * }
     * @return
     */
    @PostMapping(value = "/recallByTag")
    public JSONObject recallByTag(@RequestBody Map<String,Object> params){
        // The result is returned unwrapped, the same as recall. The response shape is whatever the
        // service builds.
        return ragBizApiService.recallByTag(params);
    }

    /**
     * 资料召回字典
     * @param params
     * {
     * 		"count":"检索数量",
     * 		"searchType":"1",
     * 		"searchTagId2s":"",
     * 		"files":"",
     * 		"question":"问题"
     *    }
     * 	根据条件获取召回字典【标签库标题+文件名+内容】
     *
     * @return
     */
    @PostMapping(value = "/longRecall")
    public JSONObject longRecall(@RequestBody Map<String,Object> params){
        // The result is returned unwrapped. The documented count, searchType and question keys are
        // interpreted only by the service.
        return ragBizApiService.longRecall(params);
    }

    /**
     * 文本截取
     * @param params
     * @return
     */
    @PostMapping(value = "/textIntercept")
    public String textIntercept(@RequestBody Map<String,Object> params){
        // A bare String is returned, so Spring writes it as the raw response body rather than as a
        // JSON envelope.
        return ragBizApiService.textIntercept(params);
    }

    /**
     * 文本更新
     * @param params
     * @return
     */
    @PostMapping(value = "/updateStatus")
    public String updateStatus(@RequestBody Map<String,Object> params){
        // A plain String comes back with no status wrapper. Callers must infer success from the
        // text itself.
        return ragBizApiService.updateStatus(params);
    }

    /**
     * 问答文件上传
     * @param params
     * @return
     */
    @PostMapping(value = "/singleFileUpload")
    public String singleFileUpload(@RequestBody Map<String,Object> params){
        // The raw String result is returned unwrapped, like textIntercept and updateStatus.
        return ragBizApiService.singleFileUpload(params);
    }

    /**
     * 按文件删除向量库
     * @param params
     */
    @PostMapping(value = "/deleteVectorByFile")
    public DataResponseBody<?> deleteVectorByFile(@RequestBody Map<String,Object> params){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "删除成功", ragBizApiService.deleteVectorByFile(params));
    }

    /**
     * 删除相关向量库
     * @param params
     * @return
     */
    @PostMapping(value = "/deleteVectorByCase")
    public DataResponseBody<?> deleteVectorByCase(@RequestBody Map<String,Object> params){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "删除成功", ragBizApiService.deleteVectorByCase(params));
    }

    /**
     * 通过图片id获取orc识别结果
     * @param params {“fileId”: 图片id, "caseId": 案件id}
     * @return
     */
    @PostMapping(value = "/getOcrById")
    public DataResponseBody<?> getOcrById(@RequestBody Map<String,Object> params){
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", ragBizApiService.getOcrById(params));
    }

    /**
     * 类案算法服务
     * @return
     */
    @PostMapping(value = "/getScoreByText")
    public DataResponseBody<?> getScoreByText(@RequestBody Map<String,Object> params) throws Exception {
        // A checked exception is declared, so anything the service throws propagates out with no
        // wrapping here.
        return new DataResponseBody<>(ResponseCode.SUCCESS, "操作成功", ragBizApiService.getScoreByText(params));
    }
}
