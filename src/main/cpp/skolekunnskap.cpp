/*
 * The JNI library behind NativeLlama: loads a GGUF model with llama.cpp, formats a conversation with
 * the model's chat template, samples the answer and streams it to a TokenSink in whole UTF-8
 * characters. A handle is a pointer to a Session that owns the model and its context.
 */
#include <jni.h>

#include <algorithm>
#include <atomic>
#include <cstdio>
#include <string>
#include <vector>

#include "ggml-backend.h"
#include "llama.h"

namespace {

struct Session {
    llama_model *model;
    llama_context *ctx;
    std::atomic<bool> stop{false};
};

// loadModel and lastError are called one after the other on LlamaEngine's worker thread.
thread_local std::string lastError;

Session *session(jlong handle) { return reinterpret_cast<Session *>(handle); }

void quietLog(ggml_log_level level, const char *text, void *) {
    if (level == GGML_LOG_LEVEL_ERROR) fputs(text, stderr);
}

// The bytes of a Java string as standard UTF-8 (GetStringUTFChars gives modified UTF-8).
std::string utf8(JNIEnv *env, jstring s) {
    jclass cls = env->GetObjectClass(s);
    jmethodID getBytes = env->GetMethodID(cls, "getBytes", "(Ljava/lang/String;)[B");
    auto bytes = (jbyteArray) env->CallObjectMethod(s, getBytes, env->NewStringUTF("UTF-8"));
    std::string out(env->GetArrayLength(bytes), '\0');
    env->GetByteArrayRegion(bytes, 0, (jsize) out.size(), reinterpret_cast<jbyte *>(&out[0]));
    return out;
}

std::string quote(const std::string &s) {
    std::string out = "\"";
    for (unsigned char c : s) {
        if (c == '"' || c == '\\') out += '\\';
        if (c < 0x20) {
            char buf[8];
            snprintf(buf, sizeof buf, "\\u%04x", c);
            out += buf;
        } else {
            out += (char) c;
        }
    }
    return out + "\"";
}

jstring fail(JNIEnv *env, const std::string &message) {
    return env->NewStringUTF(("{\"ok\":false,\"error\":" + quote(message) + "}").c_str());
}

// Length of the longest prefix of bytes that does not end inside a UTF-8 character.
size_t completeLength(const std::string &bytes) {
    size_t n = bytes.size();
    for (size_t back = 1; back <= 4 && back <= n; back++) {
        unsigned char c = bytes[n - back];
        if ((c & 0xC0) == 0x80) continue;  // continuation byte: look further back
        size_t len = c >= 0xF0 ? 4 : c >= 0xE0 ? 3 : c >= 0xC0 ? 2 : 1;
        return len > back ? n - back : n;
    }
    return n;
}

}  // namespace

extern "C" {

JNIEXPORT jstring JNICALL
Java_io_welsalin_skolekunnskap_NativeLlama_initBackend(JNIEnv *env, jobject, jstring nativeLibDir) {
    llama_log_set(quietLog, nullptr);
    ggml_backend_load_all_from_path(utf8(env, nativeLibDir).c_str());
    llama_backend_init();
    return env->NewStringUTF(llama_print_system_info());
}

JNIEXPORT jlong JNICALL
Java_io_welsalin_skolekunnskap_NativeLlama_loadModel(JNIEnv *env, jobject, jstring path, jint nCtx, jint nThreads) {
    lastError.clear();
    std::string file = utf8(env, path);
    try {
        llama_model *model = llama_model_load_from_file(file.c_str(), llama_model_default_params());
        if (!model) {
            lastError = "Klarte ikke å lese språkmodellen. Filen er skadet eller ikke en GGUF-modell.";
            return 0;
        }
        llama_context_params cp = llama_context_default_params();
        cp.n_ctx = (uint32_t) nCtx;
        cp.n_threads = cp.n_threads_batch = nThreads;
        llama_context *ctx = llama_init_from_model(model, cp);
        if (!ctx) {
            llama_model_free(model);
            lastError = "Klarte ikke å starte språkmodellen. Nettbrettet har kanskje for lite minne.";
            return 0;
        }
        return reinterpret_cast<jlong>(new Session{model, ctx});
    } catch (const std::exception &e) {
        lastError = std::string("Klarte ikke å laste språkmodellen: ") + e.what();
        return 0;
    }
}

JNIEXPORT void JNICALL
Java_io_welsalin_skolekunnskap_NativeLlama_freeModel(JNIEnv *, jobject, jlong handle) {
    Session *s = session(handle);
    llama_free(s->ctx);
    llama_model_free(s->model);
    delete s;
}

JNIEXPORT void JNICALL
Java_io_welsalin_skolekunnskap_NativeLlama_requestStop(JNIEnv *, jobject, jlong handle) {
    session(handle)->stop = true;
}

JNIEXPORT jstring JNICALL
Java_io_welsalin_skolekunnskap_NativeLlama_modelInfo(JNIEnv *env, jobject, jlong handle) {
    Session *s = session(handle);
    char desc[256];
    llama_model_desc(s->model, desc, sizeof desc);
    std::string json = "{\"description\":" + quote(desc) +
        ",\"parameters\":" + std::to_string(llama_model_n_params(s->model)) +
        ",\"sizeBytes\":" + std::to_string(llama_model_size(s->model)) +
        ",\"contextLength\":" + std::to_string(llama_n_ctx(s->ctx)) + "}";
    return env->NewStringUTF(json.c_str());
}

JNIEXPORT jstring JNICALL
Java_io_welsalin_skolekunnskap_NativeLlama_lastError(JNIEnv *env, jobject) {
    return env->NewStringUTF(lastError.c_str());
}

JNIEXPORT jstring JNICALL
Java_io_welsalin_skolekunnskap_NativeLlama_generate(JNIEnv *env, jobject, jlong handle, jobjectArray roles,
                                                     jobjectArray contents, jint maxTokens, jfloat temperature,
                                                     jint seed, jobject sink) {
    Session *s = session(handle);
    s->stop = false;
    const llama_vocab *vocab = llama_model_get_vocab(s->model);

    // Each call is a fresh conversation: format all messages, then forget the previous one.
    jsize n = env->GetArrayLength(roles);
    std::vector<std::string> text;
    for (jsize i = 0; i < n; i++) {
        text.push_back(utf8(env, (jstring) env->GetObjectArrayElement(roles, i)));
        text.push_back(utf8(env, (jstring) env->GetObjectArrayElement(contents, i)));
    }
    std::vector<llama_chat_message> chat;
    for (jsize i = 0; i < n; i++) chat.push_back({text[2 * i].c_str(), text[2 * i + 1].c_str()});
    const char *tmpl = llama_model_chat_template(s->model, nullptr);
    if (!tmpl) tmpl = "llama3";
    std::vector<char> buf(4096);
    int len = llama_chat_apply_template(tmpl, chat.data(), chat.size(), true, buf.data(), (int32_t) buf.size());
    if (len > (int) buf.size()) {
        buf.resize(len);
        len = llama_chat_apply_template(tmpl, chat.data(), chat.size(), true, buf.data(), len);
    }
    if (len < 0) return fail(env, "Språkmodellens samtalemal støttes ikke.");
    llama_memory_clear(llama_get_memory(s->ctx), true);

    int nPrompt = -llama_tokenize(vocab, buf.data(), len, nullptr, 0, true, true);
    std::vector<llama_token> tokens(nPrompt);
    llama_tokenize(vocab, buf.data(), len, tokens.data(), nPrompt, true, true);
    int nCtx = (int) llama_n_ctx(s->ctx);
    if (nPrompt >= nCtx) {
        return fail(env, "Samtalen er for lang for språkmodellen (" + std::to_string(nPrompt) +
                         " token, plass til " + std::to_string(nCtx) + "). Start en ny samtale.");
    }
    int nBatch = (int) llama_n_batch(s->ctx);
    for (int i = 0; i < nPrompt; i += nBatch) {
        int m = std::min(nBatch, nPrompt - i);
        if (llama_decode(s->ctx, llama_batch_get_one(tokens.data() + i, m)) != 0) {
            return fail(env, "Språkmodellen klarte ikke å lese spørsmålet.");
        }
    }

    llama_sampler *smpl = llama_sampler_chain_init(llama_sampler_chain_default_params());
    if (temperature <= 0) {
        llama_sampler_chain_add(smpl, llama_sampler_init_greedy());
    } else {
        llama_sampler_chain_add(smpl, llama_sampler_init_top_k(40));
        llama_sampler_chain_add(smpl, llama_sampler_init_top_p(0.95f, 1));
        llama_sampler_chain_add(smpl, llama_sampler_init_temp(temperature));
        llama_sampler_chain_add(smpl, llama_sampler_init_dist((uint32_t) seed));
    }
    jmethodID onBytes = env->GetMethodID(env->GetObjectClass(sink), "onBytes", "([B)V");
    auto send = [&](const std::string &bytes) {
        jbyteArray arr = env->NewByteArray((jsize) bytes.size());
        env->SetByteArrayRegion(arr, 0, (jsize) bytes.size(), reinterpret_cast<const jbyte *>(bytes.data()));
        env->CallVoidMethod(sink, onBytes, arr);
        env->DeleteLocalRef(arr);
        return !env->ExceptionCheck();
    };

    std::string pending, error;
    int generated = 0, nPast = nPrompt;
    while (generated < maxTokens && !s->stop) {
        llama_token tok = llama_sampler_sample(smpl, s->ctx, -1);
        if (llama_vocab_is_eog(vocab, tok)) break;
        char piece[256];
        int k = llama_token_to_piece(vocab, tok, piece, sizeof piece, 0, false);
        if (k > 0) pending.append(piece, k);
        generated++;
        size_t ready = completeLength(pending);
        if (ready > 0) {
            if (!send(pending.substr(0, ready))) break;  // the sink threw: Kotlin sees the exception
            pending.erase(0, ready);
        }
        if (++nPast >= nCtx) break;  // the context is full: the answer ends here
        if (llama_decode(s->ctx, llama_batch_get_one(&tok, 1)) != 0) {
            error = "Språkmodellen stoppet midt i svaret.";
            break;
        }
    }
    llama_sampler_free(smpl);
    if (env->ExceptionCheck()) return nullptr;
    if (!pending.empty() && !send(pending)) return nullptr;
    if (!error.empty()) return fail(env, error);
    std::string json = "{\"ok\":true,\"promptTokens\":" + std::to_string(nPrompt) +
        ",\"generatedTokens\":" + std::to_string(generated) +
        ",\"stopped\":" + (s->stop ? "true" : "false") + "}";
    return env->NewStringUTF(json.c_str());
}

}  // extern "C"
