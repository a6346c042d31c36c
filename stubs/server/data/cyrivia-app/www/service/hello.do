<!DOCTYPE html>
<!-- Stand-in servlet page (pass-through request to the stub server). -->
<html><head><meta charset="UTF-8"><title>hello</title></head><body><p>hello from the stub server</p></body></html>
