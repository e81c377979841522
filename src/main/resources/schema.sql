-- 每次启动执行，表已存在时不变
CREATE TABLE IF NOT EXISTS km_knowledge_dcg (
    id          TEXT PRIMARY KEY,
    name        TEXT,
    code        TEXT,
    type        INTEGER,
    remark      TEXT,
    status      INTEGER DEFAULT 1,
    secrets     INTEGER,
    depart_id   TEXT,
    tenant_id   TEXT,
    user_id     TEXT,
    create_time TEXT,
    create_by   TEXT,
    update_time TEXT,
    update_by   TEXT
);

CREATE TABLE IF NOT EXISTS km_knowledge (
    id               TEXT PRIMARY KEY,
    knowledge_dcg_id TEXT,
    biz_id           TEXT,
    biz_type         INTEGER,
    name             TEXT,
    files            INTEGER,
    status           INTEGER DEFAULT 1,
    secrets          INTEGER,
    depart_id        TEXT,
    tenant_id        TEXT,
    user_id          TEXT,
    create_time      TEXT,
    create_by        TEXT,
    update_time      TEXT,
    update_by        TEXT
);

CREATE TABLE IF NOT EXISTS km_file_dcg (
    id           TEXT PRIMARY KEY,
    knowledge_id TEXT,
    parent_id    TEXT,
    name         TEXT,
    code         TEXT,
    type         INTEGER,
    remark       TEXT,
    status       INTEGER DEFAULT 1,
    secrets      INTEGER,
    depart_id    TEXT,
    tenant_id    TEXT,
    user_id      TEXT,
    create_time  TEXT,
    create_by    TEXT,
    update_time  TEXT,
    update_by    TEXT
);

CREATE TABLE IF NOT EXISTS km_file (
    id          TEXT PRIMARY KEY,
    file_dcg_id TEXT,
    name        TEXT,
    url         TEXT,
    md5         TEXT,
    type        TEXT,
    size        INTEGER,
    pages       INTEGER,
    status      INTEGER,
    remark      TEXT,
    secrets     INTEGER,
    tags        TEXT,
    depart_id   TEXT,
    tenant_id   TEXT,
    user_id     TEXT,
    create_time TEXT,
    create_by   TEXT,
    update_time TEXT,
    update_by   TEXT
);

CREATE TABLE IF NOT EXISTS km_file_text (
    id        TEXT PRIMARY KEY,
    file_id   TEXT,
    file_name TEXT,
    page      INTEGER,
    text      TEXT
);

CREATE TABLE IF NOT EXISTS km_file_chunk (
    id        TEXT PRIMARY KEY,
    file_id   TEXT,
    file_name TEXT,
    page      INTEGER,
    chunk_id  INTEGER,
    chunk_txt TEXT,
    vector    TEXT
);

CREATE TABLE IF NOT EXISTS idg_case (
    id                 TEXT PRIMARY KEY,
    case_no            TEXT,
    case_name          TEXT,
    cause_id           INTEGER,
    court              TEXT,
    handing_depart     TEXT,
    department_id      TEXT,
    handler            TEXT,
    handler_id         TEXT,
    case_info_json     TEXT,
    has_new_file       INTEGER,
    judge_id           TEXT,
    case_status        INTEGER,
    close_case_user_id TEXT,
    close_case_time    DATETIME,
    total_file_num     INTEGER,
    total_upload_num   INTEGER,
    type               INTEGER,
    desensitized       INTEGER,
    item_query_keyword TEXT,
    case_kb_status     INTEGER,
    date_of_hearing    DATETIME,
    trial_type         INTEGER
);

CREATE TABLE IF NOT EXISTS idg_case_source_file (
    id               TEXT PRIMARY KEY,
    case_id          TEXT,
    file_name_old    TEXT,
    file_name_new    TEXT,
    file_url         TEXT,
    catalogue_id     TEXT,
    tags             TEXT,
    md5              TEXT,
    status           INTEGER,
    ocrfile_cotent   TEXT,
    upload_type      INTEGER,
    ocr_txt_url      TEXT,
    ocr_pos_file_url TEXT
);

CREATE TABLE IF NOT EXISTS idg_code_court (
    id     TEXT PRIMARY KEY,
    code   TEXT,
    region TEXT
);

CREATE TABLE IF NOT EXISTS idg_case_cause (
    id    INTEGER PRIMARY KEY AUTOINCREMENT,
    cause TEXT,
    path  TEXT
);

CREATE TABLE IF NOT EXISTS idg_case_category_tag (
    id   TEXT PRIMARY KEY,
    pid  TEXT,
    tag  TEXT,
    sort INTEGER
);

CREATE TABLE IF NOT EXISTS idg_case_material_category (
    id      TEXT PRIMARY KEY,
    file_id TEXT,
    cate_id TEXT
);

CREATE TABLE IF NOT EXISTS sys_depart (
    id           TEXT PRIMARY KEY,
    parent_id    TEXT,
    depart_name  TEXT,
    org_code     TEXT,
    depart_order INTEGER,
    del_flag     TEXT DEFAULT '0',
    path         TEXT
);

CREATE TABLE IF NOT EXISTS sys_user_depart (
    id      TEXT PRIMARY KEY,
    user_id TEXT,
    dep_id  TEXT
);

CREATE TABLE IF NOT EXISTS sys_oss (
    id         TEXT PRIMARY KEY,
    param_code TEXT,
    value_code TEXT,
    status     INTEGER
);

CREATE TABLE IF NOT EXISTS sys_user (
    id       TEXT PRIMARY KEY,
    username TEXT
);

CREATE TABLE IF NOT EXISTS sys_role (
    id        TEXT PRIMARY KEY,
    role_code TEXT
);

CREATE TABLE IF NOT EXISTS sys_user_role (
    id      TEXT PRIMARY KEY,
    user_id TEXT,
    role_id TEXT
);
