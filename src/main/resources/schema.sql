CREATE SCHEMA IF NOT EXISTS v1;

CREATE TABLE IF NOT EXISTS v1."user" (
    id bigserial PRIMARY KEY,
    name text NOT NULL UNIQUE,
    api_key text,
    roles jsonb,
    version integer
);

CREATE TABLE IF NOT EXISTS v1.scan_job (
    id bigserial PRIMARY KEY,
    attempts integer NOT NULL DEFAULT 0,
    completed timestamp
);

CREATE TABLE IF NOT EXISTS v1.doc_data (
    id bigint PRIMARY KEY,
    user_id bigint,
    name text,
    data bytea
);

CREATE TABLE IF NOT EXISTS v1.doc_parsed (
    id bigint PRIMARY KEY,
    user_id bigint NOT NULL,
    queue_name text,
    name text,
    created timestamp,
    started timestamp,
    completed timestamp,
    attempts integer,
    error_code text,
    error_message text,
    language_detected text,
    scan_settings jsonb,
    stats jsonb,
    whitelist_results jsonb,
    dictionary_results jsonb,
    paragraphs jsonb,
    proofing_findings jsonb
);

CREATE TABLE IF NOT EXISTS v1.job_queue (
    itemid bigserial PRIMARY KEY,
    queue_name text NOT NULL,
    job text,
    doc_id bigint,
    taken timestamp,
    process_id text
);

CREATE TABLE IF NOT EXISTS v1.process (
    id text PRIMARY KEY
);
