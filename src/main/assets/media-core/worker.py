# 拾记 media worker: run by EmbeddedMediaEngine as `<python> -u worker.py <request.json>`.
# Prints one JSON event a line: ready, meta, stage/progress, then done or error.
import json
import os
import sys

MAX_BYTES = 1024 << 20


def emit(event, **values):
    values["event"] = event
    sys.stdout.write(json.dumps(values, ensure_ascii=False) + "\n")
    sys.stdout.flush()


def main():
    with open(sys.argv[1], encoding="utf-8") as handle:
        request = json.load(handle)
    # Leading a new process group lets the engine stop this worker and every child with one signal.
    os.setpgrp()
    emit("ready", pid=os.getpid())
    sys.path.insert(0, request["engine"])
    import yt_dlp

    audio = request["kind"] == "audio"
    output = request["output"]
    target = os.path.join(output, "media.m4a" if audio else "media.mp4")

    def progress(state):
        if state.get("status") == "downloading":
            emit("progress", phase="downloading", message="正在下载…",
                 received=state.get("downloaded_bytes") or 0,
                 total=state.get("total_bytes") or state.get("total_bytes_estimate") or 0)
        elif state.get("status") == "finished":
            emit("stage", phase="processing", message="下载完成，正在整理文件…")

    def processing(state):
        if state.get("status") == "started":
            emit("stage", phase="extracting" if audio else "merging",
                 message="正在提取音频…" if audio else "正在整理音视频…")

    options = {
        "outtmpl": os.path.join(output, "media.%(ext)s"),
        "paths": {"home": output, "temp": output},
        "noplaylist": True,
        "quiet": True,
        "no_warnings": True,
        "noprogress": True,
        "max_filesize": MAX_BYTES,
        "ffmpeg_location": request["ffmpeg"],
        "js_runtimes": {"quickjs": {"path": request["quickjs"]}},
        "progress_hooks": [progress],
        "postprocessor_hooks": [processing],
    }
    if audio:
        options["format"] = "ba[ext=m4a]/ba/b"
        options["postprocessors"] = [{"key": "FFmpegExtractAudio", "preferredcodec": "m4a"}]
    else:
        options["format"] = "bv*[ext=mp4]+ba[ext=m4a]/b[ext=mp4]/bv*+ba/b"
        options["merge_output_format"] = "mp4"

    with yt_dlp.YoutubeDL(options) as downloader:
        emit("stage", phase="resolving", message="正在解析媒体信息…")
        info = downloader.extract_info(request["url"], download=False)
        emit("meta", info={
            "id": str(info.get("id") or ""),
            "title": info.get("title") or "",
            "author": info.get("uploader") or info.get("channel") or "",
            "duration": int((info.get("duration") or 0) * 1000),
            "width": info.get("width") or 0,
            "height": info.get("height") or 0,
        })
        downloader.process_ie_result(info, download=True)

    if not os.path.isfile(target) or os.path.getsize(target) <= 0:
        raise RuntimeError("no output file")
    if os.path.getsize(target) > MAX_BYTES:
        raise RuntimeError("output too large")
    emit("done", path=target)


if __name__ == "__main__":
    try:
        main()
    except Exception as error:
        detail = str(error).strip().splitlines()
        emit("error", message="本地内核下载失败：" + (detail[0][:200] if detail else type(error).__name__))
        sys.exit(1)
