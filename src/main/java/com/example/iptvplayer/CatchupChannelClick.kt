package com.example.iptvplayer

// Click handler that makes ch the catch-up channel of vm.
fun catchupChannelClick(vm: IptvViewModel, ch: Channel): () -> Unit = {
    vm.catchupChannelId = ch.id
}
