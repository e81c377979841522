/*
 * Holds constants shared across the application: status and result codes, upload types, delete
 * flags, string keys, index names, exchange, routing-key and queue names, download paths, and two
 * enums that map names to int codes. Some values coincide across groups: SC_OK_200 and RESPONSE_OK
 * are both 200, and FAILURE, YES and DEL_FLAG_1 are all 1. The boxed Integer constants should be
 * compared with equals, because 500 and 510 fall outside the Integer cache and == between
 * separately boxed values can be false.
 */
package com.nordero.lkb.common;

/**
 * 常用静态常量
 *
 * @Description: 常用静态常量
 */
public interface Constants {

    String X_GATEWAY_BASE_PATH = "X_GATEWAY_BASE_PATH";

    /**
     * 系统内部异常状态码
     **/
    Integer SC_INTERNAL_SERVER_ERROR_500 = 500;

    /**
     * 正常请求返回状态码
     **/
    Integer SC_OK_200 = 200;

    /**
     * 没有权限状态码
     **/
    Integer SC_JEECG_NO_AUTHZ = 510;

    /**
     * 本地文件服务
     **/
    String UPLOAD_TYPE_LOCAL = "local";
    /**
     * Minio文件服务
     **/
    String UPLOAD_TYPE_MINIO = "minio";

    /**
     * 逻辑删除0
     */
    Integer DEL_FLAG_0 = 0;
    /**
     * 逻辑删除1
     */
    Integer DEL_FLAG_1 = 1;

    /**
     * Plain names for the two store back ends; matching against them is case-sensitive.
     */
    String ELASTICSEARCH = "Elasticsearch";
    String MILVUS = "Milvus";

    String APP_NAME = "APP_NAME";
    String APPLICATIONCONTEXT = "APPLICATIONCONTEXT";

    String CLOUD_STORAGE_CONFIG_KEY = "CLOUD_STORAGE_CONFIG_KEY";

    String CONFIG_PARAMS = "CONFIG_PARAMS";

    /**
     * CONTENT_TEXT 1 and CONTENT_URL 2 are int codes that reuse the same numbers as the YES/NO and
     * result codes.
     */
    int CONTENT_TEXT = 1;

    int CONTENT_URL = 2;

    String COVER_PASSWORD = "******";

    String DOMAIN_CODE = "DOMAIN_CODE";

    /**
     * Together with SUCCESS 0, INVALID_TOKEN 2 and MULTI_REGISTER_ERROR 3 these are distinct small
     * codes, while PARAMETER_ERROR and REQUEST_TIMEOUT sit in the 10000 range.
     */
    int FAILURE = 1;

    int HOLDER_COUNT = 10;

    int INVALID_TOKEN = 2;

    String IOS = "IOS";

    String LOGIN_ERROR_MESSAGE = "login_error_message";

    String LOGIN_USER = "login_user";

    String LOGIN_USER_ID = "LOGIN_USER_ID";

    String LOGIN_USER_NAME = "LOGIN_USER_NAME";

    String MENU_LIST = "menu_list";

    String MENU_LOGIN_LIST = "menu_login_list";
    String MENU_PERM_MAP = "MENU_PERM_MAP";

    int MESSAGE_HEADER_LENGTH = 8;

    String MODEL_LIST = "MODEL_LIST";

    int MULTI_REGISTER_ERROR = 3;

    int NO = 0;

    String ONE_MENU_SIZE = "ONE_MENU_SIZE";

    String OS_TYPE = "OS_TYPE";

    int PARAMETER_ERROR = 10001;

    String PRIMARY_MENU_COUNT = "PRIMARY_MENU_COUNT";

    String PUBLISHER_SERVER_URL = "PUBLISHER_SERVER_URL";

    int REQUEST_TIMEOUT = 10008;

    int RESPONSE_OK = 200;

    String ROOT_APPLICATIONCONTEXT = "ROOT_APPLICATIONCONTEXT";

    String SERVER_APPTCP_PORT = "SERVER_APPTCP_PORT";

    String SERVER_FILE_PORT = "SERVER_FILE_PORT";

    String SERVER_IOSTCP_PORT = "SERVER_IOSTCP_PORT";

    String SERVER_TCP_IP = "SERVER_TCP_IP";

    String SERVER_TCP_TIMEOUT = "SERVER_TCP_TIMEOUT";

    String SERVER_TIME = "server_time";

    String SERVER_WEBTCP_PORT = "SERVER_WEBTCP_PORT";

    String SESSION_ID = "SESSION_ID";

    String SIE_HTTP_URL = "SIE_HTTP_URL";

    String SIE_IPADDR = "SIE_IPADDR";

    /**
     * In milliseconds: 10000 ms is ten seconds, the unit Thread.sleep takes.
     */
    long SLEEP_TEN_SECOND = 10000L;

    int SUCCESS = 0;

    String SYSTEM_LOGO = "SYSTEM_LOGO";

    String SYSTEM_URL_TITLE = "SYSTEM_URL_TITLE";

    String TCP_CONNECT_TIMEOUT = "TCP_CONNECT_TIMEOUT";

    String TCP_HEARTBEAT_INTERVAL = "TCP_HEARTBEAT_INTERVAL";

    String TCP_REG_INTERVAL = "TCP_REG_INTERVAL";

    String TCP_RESPONSE_TIMEOUT = "TCP_RESPONSE_TIMEOUT";

    int TIMEOUT = 20;

    String UPLOAD_FILE_DIR = "UPLOAD_FILE_DIR";

    String USB_RTSP = "USB_RTSP";

    String USER_INFO = "USER_INFO";

    String USER_MENU_LIST = "USER_MENU_LIST";

    String WINDOWS = "Windows";

    int YES = 1;

    String HTTP = "http";

    /**
     * Index names; the km prefix is shared with the topic exchange and the routing keys below.
     */
    String ES_FILE = "km_file";
    String ES_VECTOR = "km_vector";
    String TOPICEXCHANGE = "km";

    /**
     * Each result queue name adds .res to a stem: km.file gives km.file.res and km.text gives
     * km.text.res, while the stem of VECTOR_ROUTINGKEY, km.word, matches WORD_QUEUE km.word.res.
     */
    String FILE_ROUTINGKEY = "km.file";

    String TEXT_ROUTINGKEY = "km.text";
    String VECTOR_ROUTINGKEY = "km.word";

    String FILE_QUEUE = "km.file.res";
    String TEXT_QUEUE = "km.text.res";
    String WORD_QUEUE = "km.word.res";
    Double  SCORE = 1.7;

    String LOG_FILE = "[log_file]";
    String LOG_VECTOR = "[log_vector]";

    /**
     * For the sync and delete entries, each queue name is the same string as its routing key.
     */
    String SYNC_DCG_ROUTINGKEY = "km.sync.dcg";
    String SYNC_DCG_QUEUE = "km.sync.dcg";
    String SYNC_DCG_USER_ROUTINGKEY = "km.sync.dcg.user";
    String SYNC_DCG_USER_QUEUE = "km.sync.dcg.user";
    String SYNC_FILE_ROUTINGKEY = "km.sync.file";
    String SYNC_FILE_QUEUE = "km.sync.file";
    String SYNC_FILE_USER_ROUTINGKEY = "km.sync.file.user";
    String SYNC_FILE_USER_QUEUE = "km.sync.file.user";



    String DELETE_DCG_ROUTINGKEY = "km.delete.dcg";
    String DELETE_DCG_QUEUE = "km.delete.dcg";
    String DELETE_FILE_ROUTINGKEY = "km.delete.file";
    String DELETE_FILE_QUEUE = "km.delete.file";


    /**
     * These names belong to a separate exchange from km; the two ocr queues differ only by the -1
     * suffix.
     */
    String RAG_EXCHANGE = "rag-exchange";
    String RAG_OCR_QUEUE = "ocr-queue";
    String RAG_OCR_QUEUE1 = "ocr-queue-1";

    String RAG_OCR_USER_QUEUE = "ocr-queue-user";

    String RAG_OCR_KM_QUEUE = "ocr-km-queue";
    String RAG_OCR_ERROR_QUEUE = "ocr-error-queue";

    /**
     * 文件解析队列
     */
    String FILE_PARSE_TOPICEXCHANGE = "weique";
    String FILE_PARSE_QUEUE = "file_parse_queue";


    /**
     * Both download prefixes start and end with a slash, so a file name can be appended directly;
     * they differ in the first path segment.
     */
    String FIEL_DOWNLOADS = "/twqc-boot-km/downloads/";

    String FILE_DOWNLOADS = "/twqc-boot-openapi/downloads/";
    String FILE_PATH = "/data/cases/";

    /**
     * Stored values differ from ordinals: NORMAL has ordinal 0 but value 1, and PAUSE has ordinal
     * 1 but value 0, so persist and compare getValue, not ordinal().
     */
    enum ScheduleStatus {
        /**
         * 正常
         */
        NORMAL(1),
        /**
         * 暂停
         */
        PAUSE(0);

        private int value;

        ScheduleStatus(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Values are not in declaration order: ALIYUN has ordinal 0 and value 2, and QINIU has ordinal
     * 4 and value 1, so map stored codes with getValue rather than by position.
     */
    enum CloudService {
        /**
         * 阿里云
         */
        ALIYUN(2),
        /**
         * 华为云
         */
        HUAWEI(5),
        /**
         * Minio
         */
        MINIO(4),
        /**
         * 腾讯云
         */
        QCLOUD(3),
        /**
         * 七牛云
         */
        QINIU(1);

        private int value;

        CloudService(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
